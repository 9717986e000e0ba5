/*
 * Renders the Unduhan tab by collecting the device's download list from Downloads.downloadsFlow.
 * The screen shows either an empty message or a lazy list whose rows come from
 * DownloadItemContent, keyed through DownloadItemKey. DownloadRow turns one SelnorioDownload's
 * flags into a single status line and a single primary action, both chosen by the same priority
 * order. The remove button is always shown. All actions go out through the callbacks, so
 * DownloadRow itself holds no state.
 */
package id.selnorio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.selnorio.app.download.Downloads
import id.selnorio.app.download.SelnorioDownload
import id.selnorio.app.state.AppState
import id.selnorio.app.util.fmtSize

/** Tab Unduhan: semua unduhan di perangkat, satu baris per video. */
@Composable
fun DownloadsScreen(app: AppState) {
    // The application context serves as the remember key and is handed on to the row content.
    val ctx = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // remember keeps a single flow for this composition, rebuilt only if ctx changes. Without it,
    // each recomposition would create a new flow and collectAsState would restart collecting.
    val dlFlow = remember(ctx) { Downloads.downloadsFlow(ctx) }
    // Because the initial value is an empty list, the first frame shows the empty message until
    // the flow emits, even when downloads already exist.
    val downloads by dlFlow.collectAsState(initial = emptyList())

    Column(Modifier.fillMaxSize().background(SelnorioBg)) {
        Text("Unduhan", color = SelnorioText, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
        if (downloads.isEmpty()) {
            EmptyState("Belum ada unduhan. Video bisa diunduh dari halaman detail selama Premium aktif.")
        } else {
            LazyColumn(
                Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The content lambda is built with the current downloads list, and each item is
                // looked up by its index in that list.
                val content = DownloadItemContent(downloads, ctx, app, scope)
                // The key lambda picks videoId, so rows are tied to their video rather than to
                // their position when the list reorders.
                items(
                    downloads.size,
                    key = DownloadItemKey({ it.videoId }, downloads),
                    contentType = DownloadItemContentType(DefaultItemContentType, downloads),
                ) { content.invoke(this, it) }
            }
        }
    }
}

/** Satu unduhan: thumbnail, judul, dan per status progres/aksi seperti di Detail. */
@Composable
fun DownloadRow(
    download: SelnorioDownload,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRemove: () -> Unit,
    onPlay: () -> Unit,
    onRedownload: () -> Unit,
) {
    SelnorioCard {
        Row {
            // A fixed 112dp width at 16:9 gives a thumbnail about 63dp tall. The SelnorioBg fill
            // shows as a placeholder while the image loads or when there is none.
            Box(Modifier.width(112.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)).background(SelnorioBg)) {
                // With a blank thumbUrl no image request is made, and only the placeholder box
                // remains.
                if (download.thumbUrl.isNotBlank()) {
                    AsyncImage(model = download.thumbUrl, contentDescription = download.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                }
            }
            Spacer(Modifier.width(12.dp))
            // An untitled download shows as, for example, "Video #21" for videoId 21.
            Text(download.title.ifBlank { "Video #${download.videoId}" }, color = SelnorioText, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(10.dp))
        // A negative percent is treated as unknown throughout: it gives an indeterminate bar and
        // the "Menyiapkan…" label.
        val pct = download.percent
        // Order matters: a corrupt download also counts as completed, so the corrupt case must be
        // checked first or it would show "Selesai".
        when {
            download.isCompleted && download.isCorrupt ->
                Text("⚠️ File unduhan tidak lengkap (ukuran tidak cocok). Unduh ulang disarankan.", color = SelnorioAmber, fontSize = 12.5.sp)
            download.isCompleted -> Text("✓ Selesai • ${fmtSize(download.downloadedBytes)}", color = SelnorioGreen, fontSize = 12.5.sp)
            download.isFailed -> Text("Unduhan gagal. Periksa koneksi lalu coba lagi.", color = SelnorioRed, fontSize = 12.5.sp)
            else -> {
                if (pct >= 0f) {
                    // The percent is scaled to 0..1 and clamped. For example, 42.5 becomes 0.425,
                    // and 120 becomes 1.
                    LinearProgressIndicator(progress = { (pct / 100f).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth(), color = SelnorioAccent)
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = SelnorioAccent)
                }
                Spacer(Modifier.height(6.dp))
                // When totalBytes is 0 or below, the " dari …" part is left out and only the
                // downloaded size is shown.
                val total = if (download.totalBytes > 0) " dari ${fmtSize(download.totalBytes)}" else ""
                // Paused wins over the percent. For example, a paused download at 40% shows
                // "Dijeda • 1,2 MB dari 3,0 MB".
                val label = if (download.isStopped) "Dijeda" else if (pct >= 0f) "${pct.toInt()}%" else "Menyiapkan…"
                Text("$label • ${fmtSize(download.downloadedBytes)}$total", color = SelnorioSecondary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The priority matches the status line. Corrupt leads to re-download, completed to
            // offline play, and failed to re-download. Downloading or queued leads to pause, and
            // any other state, such as stopped, leads to resume.
            when {
                download.isCompleted && download.isCorrupt -> AccentButton("Unduh Ulang", onRedownload, Modifier.weight(1f))
                download.isCompleted -> AccentButton("Putar Offline", onPlay, Modifier.weight(1f))
                download.isFailed -> AccentButton("Coba Lagi", onRedownload, Modifier.weight(1f))
                download.isDownloading || download.isQueued -> GhostButton("Jeda", onPause, Modifier.weight(1f))
                else -> AccentButton("Lanjut", onResume, Modifier.weight(1f))
            }
            // "Hapus" is shown in every state. Both buttons have weight 1, so they split the row
            // width equally.
            GhostButton("Hapus", onRemove, Modifier.weight(1f))
        }
    }
}
