/*
 * Turns a per-download content-type function into an index-based one by reading items at each
 * position.
 */
package id.selnorio.app.ui

import id.selnorio.app.download.SelnorioDownload

/** Content-type lambda for `LazyListScope.items`. */
internal class DownloadItemContentType(
  private val contentType: (SelnorioDownload) -> Any?,
  private val items: List<SelnorioDownload>,
) : (Int) -> Any? {
  /**
   * An index outside items throws.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
