package id.selnorio.app.ui

import id.selnorio.app.download.SelnorioDownload

/** Key lambda for `LazyListScope.items` (positional indexing into `items[index]`). */
internal class DownloadItemKey(private val key: (SelnorioDownload) -> Any, private val items: List<SelnorioDownload>) :
  (Int) -> Any {
  /**
   * The index must lie within items, or the lookup throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
