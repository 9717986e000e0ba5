/*
 * Shows one video's detail page: it loads the video by id, renders its thumbnail and metadata, a
 * play button, a download panel and a grid of other videos. Two sources feed the screen: a
 * LaunchedEffect keyed on videoId fetches the video and recommendations through Api, while the
 * Downloads flow is collected and filtered to this videoId. Play and download choices depend on
 * that download entry first, then on login and on the flags of app.me. Logged-out viewers pick a
 * package in a bottom sheet, whose purchase call and in-flight pack name are held in state shared
 * between the sheet and this screen.
 */
package id.selnorio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.selnorio.app.download.Downloads
import id.selnorio.app.download.SelnorioDownload
import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest
import id.selnorio.app.util.fmtDateId
import id.selnorio.app.util.fmtDuration
import id.selnorio.app.util.fmtRp
import id.selnorio.app.util.fmtSize
import kotlinx.coroutines.launch

@Composable
fun DetailScreen(app: AppState, videoId: Long) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first fetch succeeds; the content branch below renders nothing while it
    // is null.
    var video by remember { mutableStateOf<Api.Video?>(null) }
    // Tapping Putar while logged out opens a package picker; choosing a
    // package then opens the payment page.
    var showPackageSheet by remember { mutableStateOf(false) }
    // Name of the pack whose order is in flight, or null; while set, both sheet options are
    // disabled and the sheet ignores dismissal.
    var buyingPack by remember { mutableStateOf<String?>(null) }
    // Error text shown inside the package sheet; it is cleared each time the sheet opens and each
    // time a pack is chosen.
    var sheetError by remember { mutableStateOf("") }
    // Other videos to recommend at the bottom (only loaded once the video is
    // known). Best-effort: an empty list just omits the section.
    var others by remember { mutableStateOf<List<Api.Video>>(emptyList()) }
    val scrollState = rememberScrollState()
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf("") }
    // Message from the local download buttons, shown through ErrorText above the play buttons;
    // this is separate from app.toast, which the Putar branch sets.
    var toast by remember { mutableStateOf("") }
    // Set when a download couldn't start because the device is out of room.
    var spaceNeeded by remember { mutableStateOf<Downloads.StartResult.NotEnoughSpace?>(null) }

    val appContext = ctx.applicationContext
    // Keyed on the application context so the same flow is reused across recompositions instead of
    // being rebuilt each time.
    val dlFlow = remember(appContext) { Downloads.downloadsFlow(appContext) }
    val downloads by dlFlow.collectAsState(initial = emptyList())
    // Only the first entry whose videoId matches is used; null means no download exists for this
    // video, and the download panel then falls through to the entitlement branches.
    val download = downloads.firstOrNull { it.videoId == videoId }

    // Load the video when the screen opens OR the target video changes.
    LaunchedEffect(videoId) {
        // Set before any suspend call, so a change of videoId shows the loading box instead of the
        // previous video's content.
        loading = true; loadError = ""
        // Each new videoId, such as one opened from the recommendations, starts at the top of the
        // page.
        scrollState.scrollTo(0)
        try {
            video = Api.video(videoId)
            others = try {
                // The current video is removed before capping the list. Example: a page of 12 that
                // includes this video gives 11 others, and take(10) keeps the first 10.
                Api.videos(page = 1).videos.filter { it.id != videoId }.take(10)
            } catch (_: Exception) {
                // A failed recommendation fetch is swallowed, so only a failure of the main video
                // fetch reaches loadError.
                emptyList()
            }
        } catch (e: Exception) {
            // Only an ApiException's message is shown; any other exception, or an ApiException
            // whose message is null, falls back to the generic text.
            loadError = (e as? Api.ApiException)?.message ?: "Gagal memuat detail video."
        } finally {
            loading = false
        }
    }

    // Not enough free space on the device for this download.
    val needed = spaceNeeded
    // The dialog is shown while spaceNeeded is set; both the OK button and dismissal clear it, so
    // it stays closed until another start attempt reports NotEnoughSpace.
    if (needed != null) {
        AlertDialog(
            onDismissRequest = { spaceNeeded = null },
            confirmButton = { TextButton(onClick = { spaceNeeded = null }) { Text("OK") } },
            title = { Text("Penyimpanan hampir penuh") },
            text = { Text("Video ini berukuran ${fmtSize(needed.neededBytes)}, sisa penyimpanan perangkat ${fmtSize(needed.freeBytes)}. Hapus sebagian unduhan lalu coba lagi.") },
        )
    }

    Column(Modifier.fillMaxSize().background(SelnorioBg)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.Top) {
            IconButton(onClick = { app.back() }) { Text("‹", color = SelnorioText, fontSize = 28.sp, fontWeight = FontWeight.Bold) }
            Text("Detail Video", color = SelnorioText, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
        }
        if (loading) {
            LoadingBox()
        } else if (loadError.isNotBlank()) {
            // The retry action refetches only the video; the others list keeps whatever the first
            // load left in it.
            ErrorState(loadError) {
                scope.launch {
                    loading = true; loadError = ""
                    try { video = Api.video(videoId) } catch (e: Exception) { loadError = (e as? Api.ApiException)?.message ?: "Gagal memuat detail video." }
                    loading = false
                }
            }
        } else {
            video?.let { v ->
            Column(Modifier.fillMaxSize().verticalScroll(scrollState).padding(horizontal = 16.dp)) {
                Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(SelnorioCard), contentAlignment = Alignment.TopStart) {
                    if (v.thumbUrl.isNotBlank()) {
                        AsyncImage(model = v.thumbUrl, contentDescription = v.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text(v.title, color = SelnorioText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // Category, duration and date are joined with bullets; a blank category is
                // replaced by a fixed label so the line never starts with an empty slot.
                Text(listOf(v.categoryName.ifBlank { "Tanpa kategori" }, fmtDuration(v.durationSec), fmtDateId(v.createdAt)).joinToString(" • "), color = SelnorioSecondary, fontSize = 12.5.sp)
                if (v.description.isNotBlank()) { Spacer(Modifier.height(12.dp)); Text(v.description, color = SelnorioText, fontSize = 14.sp) }
                Spacer(Modifier.height(20.dp))
                ErrorText(toast)

                // Logged-out viewers don't stream — Putar opens the package
                // picker for them instead.
                val me = app.me
                // Offline play is offered only for a download that is completed and not corrupt; a
                // corrupt or unfinished entry falls through to the streaming Putar button.
                if (download != null && download.isCompleted && !download.isCorrupt) {
                    // An intact finished download plays offline.
                    AccentButton("▶ Putar Offline", { app.open(Dest.Player(videoId, true)) }, Modifier.fillMaxWidth())
                    Spacer(Modifier.height(10.dp))
                    GhostButton("Hapus Unduhan", { Downloads.removeDownload(ctx, videoId) }, Modifier.fillMaxWidth())
                } else {
                    AccentButton("Putar", {
                        // Branch order matters: guests always get the sheet, even if app.me is
                        // still set. A logged-in user with a null me, or one without canStream,
                        // gets the toast and the package tab.
                        when {
                            !app.isLoggedIn -> { sheetError = ""; showPackageSheet = true }
                            me != null && me.canStream -> app.open(Dest.Player(videoId, false))
                            else -> { app.toast = "🔒 Streaming perlu paket aktif. Pilih paket Harian atau Premium."; app.switchTab(Dest.Paket) }
                        }
                    }, Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(16.dp))

                // The callbacks turn each Downloads.StartResult into user feedback: Started and
                // AlreadyExists set the local toast, and NotEnoughSpace opens the storage dialog
                // through spaceNeeded.
                DownloadSection(
                    app = app,
                    video = v,
                    download = download,
                    onStart = {
                        when (val r = Downloads.startDownload(ctx, v)) {
                            Downloads.StartResult.Started -> toast = "Unduhan dimulai. Lihat tab Unduhan."
                            Downloads.StartResult.AlreadyExists -> toast = "Video ini sudah ada di Unduhan."
                            is Downloads.StartResult.NotEnoughSpace -> spaceNeeded = r
                        }
                    },
                    onPause = { Downloads.pauseDownload(ctx, videoId) },
                    onResume = { Downloads.resumeDownload(ctx, videoId) },
                    onRemove = { Downloads.removeDownload(ctx, videoId) },
                    onRetry = {
                        Downloads.removeDownload(ctx, videoId)
                        when (val r = Downloads.startDownload(ctx, v)) {
                            Downloads.StartResult.Started -> toast = "Mengunduh ulang…"
                            Downloads.StartResult.AlreadyExists -> toast = "Video ini sudah ada di Unduhan."
                            is Downloads.StartResult.NotEnoughSpace -> spaceNeeded = r
                        }
                    },
                )

                if (others.isNotEmpty()) {
                    Spacer(Modifier.height(28.dp))
                    Text("Video Lainnya", color = SelnorioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    // Two-column rail of recommendations; tapping a card opens its
                    // detail.
                    others.chunked(2).forEach { pair ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            pair.forEach { rec ->
                                Box(Modifier.weight(1f)) { VideoCard(rec) { app.open(Dest.Detail(rec.id)) } }
                            }
                            // A lone card in the last row gets an empty weighted partner, so it
                            // keeps half the width instead of stretching across the row.
                            if (pair.size == 1) Spacer(Modifier.weight(1f))
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                }
                Spacer(Modifier.height(32.dp))
            } } // /Column, video?.let
        }
    }

    // The sheet stays in composition until a purchase succeeds or the user dismisses it while
    // nothing is being bought.
    if (showPackageSheet) {
        GuestPackageSheet(
            buyingPack = buyingPack,
            error = sheetError,
            onChoose = { pack ->
                buyingPack = pack; sheetError = ""
                scope.launch {
                    try {
                        // The sheet closes and payment opens only after app.purchase returns an
                        // order; on a failure the sheet stays open and shows the error.
                        val order = app.purchase(pack)
                        showPackageSheet = false
                        app.open(Dest.Payment(order.id))
                    } catch (e: Api.ApiException) { sheetError = e.message }
                    catch (_: Exception) { sheetError = "Gagal membuat order. Periksa koneksi lalu coba lagi." }
                    finally { buyingPack = null }
                }
            },
            onDismiss = { if (buyingPack == null) showPackageSheet = false },
        )
    }
}

/**
 * Per-state download UI: corrupt file → Unduh Ulang + Hapus; completed → status
 * text; in progress/paused → progress + Jeda/Lanjut + Hapus; failed → error +
 * Coba Lagi + Hapus; can download → Download (size); not logged in → package
 * nudge; stream-only package → upgrade prompt; otherwise → package prompt.
 */
@Composable
private fun DownloadSection(
    app: AppState,
    video: Api.Video,
    download: SelnorioDownload?,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRemove: () -> Unit,
    onRetry: () -> Unit,
) {
    // Read once per composition; the entitlement branches below test its canDownload and canStream
    // flags.
    val me = app.me
    Column {
        Text("Download Offline", color = SelnorioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Branches are tried top to bottom, so any existing download entry decides the panel
        // before login or package flags are checked.
        when {
            // Completed but the file size doesn't match: offer a re-download.
            download != null && download.isCompleted && download.isCorrupt -> {
                Text("⚠️ File unduhan tidak lengkap (ukuran tidak cocok). Unduh ulang disarankan.", color = SelnorioAmber, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    AccentButton("Unduh Ulang", onRetry, Modifier.weight(1f))
                    GhostButton("Hapus", onRemove, Modifier.weight(1f))
                }
            }
            download != null && download.isCompleted -> {
                // Size is shown from downloadedBytes, so the figure reflects what is on the
                // device.
                Text("✓ Sudah diunduh (${fmtSize(download.downloadedBytes)}). Putar Offline tersedia selama Premium aktif.", color = SelnorioGreen, fontSize = 13.sp)
            }
            // Reached by any entry that is neither completed nor failed, for example queued,
            // downloading or paused.
            download != null && !download.isFailed -> {
                val pct = download.percent
                // A negative percent switches to an indeterminate bar and a preparing message.
                // Otherwise, 42.7 becomes progress 0.427 and the label reads 42%; the coerce keeps
                // values outside 0..100 inside the bar's range.
                if (pct >= 0f) {
                    LinearProgressIndicator(progress = { (pct / 100f).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth(), color = SelnorioAccent)
                    Spacer(Modifier.height(6.dp))
                    // The total is appended only when totalBytes is positive, so an unknown total
                    // shows just the bytes received so far.
                    Text("${pct.toInt()}% • ${fmtSize(download.downloadedBytes)}${if (download.totalBytes > 0) " dari ${fmtSize(download.totalBytes)}" else ""}",
                        color = SelnorioSecondary, fontSize = 12.sp)
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = SelnorioAccent)
                    Spacer(Modifier.height(6.dp))
                    Text("Menyiapkan unduhan… ${fmtSize(download.downloadedBytes)}", color = SelnorioSecondary, fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Jeda appears while downloading or queued; any other in-progress state, such
                    // as paused, shows Lanjut.
                    if (download.isDownloading || download.isQueued) GhostButton("Jeda", onPause, Modifier.weight(1f))
                    else AccentButton("Lanjut", onResume, Modifier.weight(1f))
                    GhostButton("Hapus", onRemove, Modifier.weight(1f))
                }
            }
            download != null && download.isFailed -> {
                Text("Unduhan gagal. Periksa koneksi lalu coba lagi.", color = SelnorioRed, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    AccentButton("Coba Lagi", onRetry, Modifier.weight(1f))
                    GhostButton("Hapus", onRemove, Modifier.weight(1f))
                }
            }
            // Download is offered before the guest check, so a user with canDownload always gets
            // the button here.
            me != null && me.canDownload -> {
                AccentButton("Download (${fmtSize(video.sizeBytes)})", onStart, Modifier.fillMaxWidth())
            }
            !app.isLoggedIn -> {
                Text("Download offline khusus member Premium. Beli paket Premium untuk mengunduh — bisa langsung tanpa daftar.",
                    color = SelnorioSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                GhostButton("Lihat Paket", { app.switchTab(Dest.Paket) }, Modifier.fillMaxWidth())
            }
            // A logged-in user who can stream but not download is asked to upgrade.
            me != null && me.canStream -> {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.padding(top = 1.dp, end = 6.dp), tint = SelnorioAccent)
                    Text("Download khusus Premium. Paket kamu saat ini hanya untuk streaming.", color = SelnorioSecondary, fontSize = 13.sp)
                }
                Spacer(Modifier.height(10.dp))
                AccentButton("Upgrade ke Premium", { app.switchTab(Dest.Paket) }, Modifier.fillMaxWidth())
            }
            else -> {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.Download, contentDescription = null, modifier = Modifier.padding(top = 1.dp, end = 6.dp), tint = SelnorioAccent)
                    Text("Download offline tersedia di paket Premium.", color = SelnorioSecondary, fontSize = 13.sp)
                }
                Spacer(Modifier.height(10.dp))
                AccentButton("Lihat Paket", { app.switchTab(Dest.Paket) }, Modifier.fillMaxWidth())
            }
        }
    }
}

/** Pick Harian or Premium to start a guest payment. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun GuestPackageSheet(
    buyingPack: String?,
    error: String,
    onChoose: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = SelnorioSurface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 30.dp)) {
            Text("Pilih Paket untuk Menonton", color = SelnorioText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Tanpa daftar — langsung bayar pakai QRIS. Paket aktif otomatis begitu pembayaran terdeteksi.",
                color = SelnorioSecondary, fontSize = 13.sp)
            ErrorText(error)
            Spacer(Modifier.height(14.dp))
            // The pack key passed to onChoose is compared with buyingPack, so the option being
            // bought shows its processing label.
            GuestPackageOption("Harian", "Streaming semua video • 24 jam", HARIAN_PRICE_RP,
                buying = buyingPack == "harian", enabled = buyingPack == null) { onChoose("harian") }
            Spacer(Modifier.height(10.dp))
            GuestPackageOption("Premium", "Streaming + download offline • 7 hari", PREMIUM_PRICE_RP,
                buying = buyingPack == "premium", enabled = buyingPack == null) { onChoose("premium") }
        }
    }
}

@Composable private fun GuestPackageOption(
    title: String,
    note: String,
    priceRp: Long,
    buying: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Because clickable comes before padding, the tap target covers the padded card and not only
    // its text.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SelnorioCard)
        .clickable(enabled = enabled, onClick = onClick).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = SelnorioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(note, color = SelnorioSecondary, fontSize = 12.sp)
            }
            // While this option's purchase runs, the price is replaced by a processing label;
            // otherwise fmtRp formats priceRp.
            Text(if (buying) "Memproses…" else fmtRp(priceRp), color = SelnorioAccent, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}
