package id.selnorio.app.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import id.selnorio.app.download.Downloads
import id.selnorio.app.download.SelnorioDownload
import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Item content lambda for `LazyListScope.items`. */
internal class DownloadItemContent(
  private val items: List<SelnorioDownload>,
  private val context: Context,
  private val app: AppState,
  private val coroutineScope: CoroutineScope,
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    // The callbacks capture this download and act on its videoId even if items changes later.
    val download = items[index]
    DownloadRow(
      download,
      { Downloads.pauseDownload(context, download.videoId) },
      { Downloads.resumeDownload(context, download.videoId) },
      { Downloads.removeDownload(context, download.videoId) },
      { app.open(Dest.Player(download.videoId, true)) },
      {
        // The click handler returns at once while the fetch runs in coroutineScope.
        coroutineScope.launch {
          // Re-fetch the video data; the old download is replaced only once it has come.
          val video = try {
            Api.video(download.videoId)
          } catch (e: Exception) {
            null
          }
          // Removal waits for the fetch, so a failed fetch keeps the old download.
          if (video != null) {
            Downloads.removeDownload(context, download.videoId)
            Downloads.startDownload(context, video)
          } else app.toast = "Tidak dapat memuat ulang data video. Buka dari Katalog."
        }
      },
    )
  }
}
