/*
 * MainActivity hosts one Compose tree, and SelnorioRoot drives all navigation from a single
 * AppState instead of a nav graph. On first composition the state boots, offline downloads are
 * then checked for expiry, and a loading box shows until booting ends. After that, the current
 * Dest picks the screen inside a Scaffold. The bottom bar switches tabs, while pushed screens sit
 * on the state's stack and system back pops them. Toast messages travel through state.toast and
 * are cleared once shown.
 */
package id.selnorio.app

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import id.selnorio.app.download.Downloads
import id.selnorio.app.net.SessionStore
import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest
import id.selnorio.app.ui.AccountScreen
import id.selnorio.app.ui.CatalogScreen
import id.selnorio.app.ui.DetailScreen
import id.selnorio.app.ui.DownloadsScreen
import id.selnorio.app.ui.HistoryScreen
import id.selnorio.app.ui.LoadingBox
import id.selnorio.app.ui.PaketScreen
import id.selnorio.app.ui.PaymentScreen
import id.selnorio.app.ui.SelnorioAccent
import id.selnorio.app.ui.SelnorioBg
import id.selnorio.app.ui.SelnorioSecondary
import id.selnorio.app.ui.SelnorioSurface
import id.selnorio.app.ui.PlayerScreen
import id.selnorio.app.ui.SelnorioTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Compose root sits in the app theme.
        setContent { SelnorioTheme { SelnorioRoot() } }
    }
}

/**
 * Root Compose app. No NavHost needed: there are only 8 screens, all owned by [AppState],
 * which swaps the composed screen (BackHandler pops). The bottom bar shows everywhere except
 * the player.
 */
@Composable
fun SelnorioRoot() {
    val context = LocalContext.current
    // remember keeps one AppState across recompositions, but not across activity recreation such
    // as rotation, which builds a fresh one. The store gets the application context, so it holds
    // no reference to this activity.
    val state = remember { AppState(SessionStore(context.applicationContext)) }

    // Keyed on Unit, so this runs once while SelnorioRoot stays composed. Offline expiry starts only
    // after boot() returns.
    LaunchedEffect(Unit) {
        state.boot()
        Downloads.enforceOfflineExpiry(context.applicationContext)
    }
    // Keying on the message reruns the effect whenever a new one is set. Clearing it to null also
    // reruns the effect, but the blank check makes that pass do nothing.
    LaunchedEffect(state.toast) {
        // Copying to a local lets the null check smart-cast a mutable property and show exactly
        // the value that was tested.
        val toast = state.toast
        if (!toast.isNullOrBlank()) { Toast.makeText(context, toast, Toast.LENGTH_LONG).show(); state.toast = null }
    }

    // The early return skips BackHandler and the Scaffold, so no screen and no back handling exist
    // while booting.
    if (state.booting) { LoadingBox(); return }

    // system back pops the stack instead of closing the app when there's somewhere to go
    BackHandler(enabled = state.stack.isNotEmpty()) { state.back() }

    // current is the screen on display, which may be pushed over a tab. The bottom bar reads
    // state.tab instead.
    val dest = state.current
    val showChrome = dest !is Dest.Player // player is full-screen

    // The Scaffold's padding keeps screens clear of the bottom bar. For the player no bar is
    // composed, so it gets that space too.
    Scaffold(
        containerColor = SelnorioBg,
        bottomBar = { if (showChrome) SelnorioBottomBar(state) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The tab destinations are matched by equality, while Detail, Player and Payment are
            // matched by type so their ids can be read after the smart cast.
            when (dest) {
                Dest.Katalog -> CatalogScreen(state)
                Dest.Unduhan -> DownloadsScreen(state)
                Dest.Paket -> PaketScreen(state)
                Dest.Akun -> AccountScreen(state)
                is Dest.Detail -> DetailScreen(state, dest.videoId)
                is Dest.Player -> PlayerScreen(state, dest.videoId, dest.offline)
                is Dest.Payment -> PaymentScreen(state, dest.orderId)
                Dest.History -> HistoryScreen(state)
            }
        }
    }
}

@Composable
private fun SelnorioBottomBar(state: AppState) {
    val dest = state.tab
    // For example, opening a Detail from Katalog leaves tab as Katalog but makes the stack
    // non-empty, so no item is highlighted. Tapping Katalog then calls switchTab.
    val modal = state.stack.isNotEmpty()
    // a tab is only highlighted while nothing is pushed on top of it
    fun selected(d: Dest) = !modal && dest == d
    NavigationBar(containerColor = SelnorioSurface) {
        // Each item shows the filled icon when selected and the outlined one otherwise, and its
        // contentDescription repeats the label text.
        NavigationBarItem(
            selected = selected(Dest.Katalog), onClick = { state.switchTab(Dest.Katalog) },
            icon = { Icon(if (selected(Dest.Katalog)) Icons.Filled.VideoLibrary else Icons.Outlined.VideoLibrary, contentDescription = "Katalog") },
            label = { Text("Katalog") },
            colors = navItemColors(),
        )
        NavigationBarItem(
            selected = selected(Dest.Unduhan), onClick = { state.switchTab(Dest.Unduhan) },
            icon = { Icon(if (selected(Dest.Unduhan)) Icons.Filled.Download else Icons.Outlined.Download, contentDescription = "Unduhan") },
            label = { Text("Unduhan") },
            colors = navItemColors(),
        )
        NavigationBarItem(
            selected = selected(Dest.Paket), onClick = { state.switchTab(Dest.Paket) },
            icon = { Icon(if (selected(Dest.Paket)) Icons.Filled.ShoppingBag else Icons.Outlined.ShoppingBag, contentDescription = "Paket") },
            label = { Text("Paket") },
            colors = navItemColors(),
        )
        NavigationBarItem(
            selected = selected(Dest.Akun), onClick = { state.switchTab(Dest.Akun) },
            icon = { Icon(if (selected(Dest.Akun)) Icons.Filled.Person else Icons.Outlined.Person, contentDescription = "Akun") },
            label = { Text("Akun") },
            colors = navItemColors(),
        )
    }
}

/**
 * The indicator uses the same colour as the bar's container, so it can't be seen. Selection shows
 * only through the accent colour on the icon and text.
 */
@Composable
private fun navItemColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = SelnorioAccent, selectedTextColor = SelnorioAccent,
    indicatorColor = SelnorioSurface, unselectedIconColor = SelnorioSecondary, unselectedTextColor = SelnorioSecondary,
)
