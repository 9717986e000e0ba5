package id.selnorio.app.ui

import id.selnorio.app.download.SelnorioDownload

/** Default content type for `LazyListScope.items` (always null). */
internal object DefaultItemContentType : (SelnorioDownload) -> Any? {
  /**
   * Null for every row puts all rows in one content type.
   */
  override fun invoke(item: SelnorioDownload): Any? = null
}
