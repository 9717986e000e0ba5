package id.selnorio.app.ui

import id.selnorio.app.download.SelnorioDownload

/** Compiler-generated default for `LazyListScope.items`'s content type (always null). */
internal object DefaultItemContentType : (SelnorioDownload) -> Any? {
  /**
   * Null for every row puts all rows in one content type.
   */
  override fun invoke(p1: SelnorioDownload): Any? = null
}
