/*
 * Plays one video, either streamed or from the offline download, and blocks offline playback when
 * the stored session has no active premium. The screen state (title, error, retryKey, aspect,
 * fullscreen) is shared by the effects and the layout. A player is built inside remember and
 * released by the DisposableEffect keyed on it, so bumping retryKey swaps in a fresh player and
 * frees the old one. Reported video sizes update aspect, which sizes the inline view and picks the
 * fullscreen orientation. Toggling fullscreen hides the system bars and sets the orientation, and
 * the previous effect restores both when it is disposed.
 */
package id.selnorio.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import id.selnorio.app.SelnorioApp
import id.selnorio.app.download.Downloads
import id.selnorio.app.net.Api
import id.selnorio.app.net.SessionStore
import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest

/**
 * Follows baseContext links through the ContextWrapper chain until it finds an Activity. It
 * returns null when the chain ends at a context that is not a wrapper.
 */
private fun findActivity(context: Context): Activity? {
    var c: Context? = context
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/** Player ExoPlayer untuk stream / offline, dengan layar penuh + putar otomatis. */
@Composable
fun PlayerScreen(app: AppState, videoId: Long, offline: Boolean) {
    val context = LocalContext.current
    var title by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // This value is a key of the player's remember, so incrementing it forces a new ExoPlayer to
    // be built.
    var retryKey by remember { mutableIntStateOf(0) }
    // Width divided by height. It stays at 16/9 (about 1.78) until the player reports a real video
    // size.
    var aspect by remember { mutableFloatStateOf(16f / 9f) }
    var fullscreen by remember { mutableStateOf(false) }

    // Offline: cegah tonton offline bila premium sudah berakhir.
    val premiumExpired = remember(videoId, offline) {
        offline && !SessionStore(context.applicationContext).isPremiumActive()
    }

    LaunchedEffect(videoId, offline) {
        // A failed title fetch is ignored, and the header falls back to its default text.
        try { title = Api.video(videoId).title } catch (_: Exception) {}
        // These calls run in the same coroutine after the title fetch, so a slow fetch delays
        // them.
        if (offline) { app.refreshMe(); Downloads.enforceOfflineExpiry(context) }
    }

    val activity = remember(context) { findActivity(context) }
    // The effect is keyed on fullscreen, so every toggle disposes the previous run first.
    // wasFullscreen captures the value for this run, so only a run that entered fullscreen undoes
    // it.
    DisposableEffect(fullscreen) {
        val wasFullscreen = fullscreen
        if (fullscreen && activity != null) {
            val ctrl = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
            // The orientation is chosen from aspect at the moment of entering fullscreen. For
            // example, 1920x1080 gives 1.78 and landscape, 1080x1920 gives 0.56 and portrait, and
            // a square video (1.0) gives landscape.
            activity.requestedOrientation = if (aspect >= 1f)
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // This also runs when the screen leaves composition while in fullscreen, which brings the
        // bars back and unlocks the orientation.
        onDispose {
            if (wasFullscreen && activity != null) {
                WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }
    // While in fullscreen, Back only leaves fullscreen and does not navigate away.
    BackHandler(enabled = fullscreen) { fullscreen = false }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (!fullscreen) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                IconButton(onClick = { app.back() }) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                }
                Text(
                    text = title.ifBlank { "Memutar Video" },
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }

        if (premiumExpired) {
            // Masa aktif paket sudah habis → cegah tonton offline.
            Box(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🔒", fontSize = 36.sp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Premium sudah berakhir, jadi video offline tidak bisa diputar lagi. Perpanjang Premium untuk menonton.",
                        color = SelnorioSecondary, fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                    AccentButton("Lihat Paket", { app.switchTab(Dest.Paket) })
                }
            }
        } else {
            // A new player is built whenever retryKey, videoId or offline changes. Offline mode
            // reads through the cache data source factory.
            val player = remember(retryKey, videoId, offline) {
                val factory = if (offline) SelnorioApp.cacheDataSourceFactory(context)
                else SelnorioApp.httpDataSourceFactory(context)
                ExoPlayer.Builder(context)
                    .setMediaSourceFactory(DefaultMediaSourceFactory(factory))
                    .build().apply {
                        val uri = if (offline) Api.downloadUrl(videoId) else Api.streamUrl(videoId)
                        setMediaItem(
                            MediaItem.Builder().setUri(uri)
                                .setCustomCacheKey("video-$videoId").build()
                        )
                        prepare()
                        playWhenReady = true
                    }
            }
            // The effect is keyed on the player. When remember yields a new player, the old one
            // has its listener removed and is released here, and this is the only place it is
            // released.
            DisposableEffect(player) {
                val listener = object : Player.Listener {
                    override fun onPlayerError(e: PlaybackException) {
                        error = "Gagal memutar video (${e.errorCodeName})." +
                            " Periksa koneksi / masa aktif paket kamu."
                    }
                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        // The width is scaled by the pixel aspect ratio. For example, 720x576 with
                        // a ratio of 1.422 gives w ≈ 1024 and an aspect of about 1.78. A zero
                        // width or height leaves aspect unchanged.
                        val w = videoSize.width * videoSize.pixelWidthHeightRatio
                        if (videoSize.height > 0 && w > 0f) aspect = w / videoSize.height
                    }
                }
                player.addListener(listener)
                onDispose { player.removeListener(listener); player.release() }
            }

            // Video (tanpa status bar; durasi & geser ada di kontrol pemutar)
            Box(
                modifier = if (fullscreen) Modifier.fillMaxSize()
                else Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                AndroidView(
                    modifier = if (fullscreen) Modifier.fillMaxSize()
                    else Modifier.fillMaxWidth().aspectRatio(aspect.coerceIn(0.45f, 2.2f)),
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            this.player = player
                            useController = true
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                        }
                    },
                    update = { view -> if (view.player != player) view.player = player },
                )
                IconButton(
                    onClick = { fullscreen = !fullscreen },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 52.dp)
                        .background(Color.Black.copy(alpha = 0.55f), CircleShape),
                ) {
                    Icon(
                        imageVector = if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                        contentDescription = if (fullscreen) "Keluar layar penuh" else "Layar penuh",
                        tint = Color.White,
                    )
                }
            }

            // The hint text is hidden in fullscreen, so the video can take the whole column.
            if (!fullscreen) {
                Text(
                    text = if (offline) "Mode offline • dari unduhan perangkat"
                    else "Streaming • gunakan kontrol untuk jeda & geser posisi",
                    color = SelnorioSecondary, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }

            // The error banner is hidden in fullscreen, but the error value is kept, so the banner
            // shows again after leaving fullscreen.
            if (error.isNotBlank() && !fullscreen) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    color = SelnorioCard, shape = RoundedCornerShape(10.dp),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(error, color = SelnorioText, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // Clearing the error and bumping retryKey builds a fresh player. The
                        // disposal effect above then releases the failed one.
                        TextButton(onClick = {
                            error = ""; retryKey++
                        }) { Text("Coba lagi", color = SelnorioAccent) }
                    }
                }
            }
        }
    }
}
