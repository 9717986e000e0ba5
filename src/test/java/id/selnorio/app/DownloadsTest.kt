package id.selnorio.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import id.selnorio.app.download.Downloads
import id.selnorio.app.download.SelnorioDownloadService
import id.selnorio.app.net.Api
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** Job 10 (and job 4's offline side): download from Detail, manage it in Unduhan, expiry removes it. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    @get:Rule val rule = appRule()

    private var service: ServiceController<SelnorioDownloadService>? = null

    /** The host's part: hands the intents that Downloads sent to the one running DownloadService. */
    private fun runService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service = (service ?: Robolectric.buildService(SelnorioDownloadService::class.java).create()).withIntent(intent).startCommand(0, 1)
        }
    }

    /** The host's part: the device's network comes up (validated), and Media3's watcher is told. */
    private fun networkUp() {
        val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    private fun downloadFromDetail() {
        rule.tab("Katalog")
        rule.waitForText("Keroncong Malam", substring = true)
        rule.onNodeWithText("Keroncong Malam", substring = true).performClick()
        rule.waitForText("Download (2 KB)")
        rule.onNodeWithText("Download (2 KB)").performScrollTo().performClick()
        runService()
        rule.tab("Unduhan")
    }

    @Test fun downloadManageAndExpire() {
        // the device's free space: 400 MB
        ShadowStatFs.registerStats(ApplicationProvider.getApplicationContext<Application>().filesDir, 100_000, 100_000, 100_000)
        val auth = storedSession("lina", pack = "premium")
        val app = launchApp()
        downloadFromDetail()
        // queued until the network is validated
        rule.waitForText("Jeda")
        rule.onNodeWithText("Jeda").performClick()
        runService()
        rule.waitForText("Lanjut")
        rule.onNodeWithText("Lanjut").performClick()
        runService()
        rule.waitForText("Jeda")
        rule.onNodeWithText("Hapus").performClick()
        runService()
        rule.waitForText("Belum ada unduhan", substring = true)

        networkUp()
        downloadFromDetail()
        rule.waitForText("Putar Offline")
        assertTrue(backend.hits.any { it == "GET /api/videos/21/download Bearer ${auth.token}" })

        // a video the server no longer serves: its download fails, and Coba Lagi, unable to fetch it, keeps the entry
        Downloads.startDownload(ApplicationProvider.getApplicationContext(), Api.Video(99, "Arsip Lama", "", 2, "Dokumenter", "dokumenter", "", 2048, 60, "2026-01-01T00:00:00Z"))
        runService()
        rule.waitForText("Coba Lagi", timeout = 60_000)
        rule.onNodeWithText("Coba Lagi").performScrollTo().performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Tidak dapat memuat ulang data video. Buka dari Katalog." }
        runService()
        rule.waitUntil(10_000) { SelnorioApp.downloadManager(ApplicationProvider.getApplicationContext()).isIdle }
        rule.mainClock.advanceTimeBy(2_000) // the list's next poll
        rule.onNodeWithText("Arsip Lama").assertExists()

        // Premium ends on the server; the next refresh stores it, offline play is refused and the downloads go
        backend.users.first { it.username == "lina" }.premiumUntil = 0
        rule.tab("Akun")
        rule.waitForText("Download nonaktif")
        rule.tab("Unduhan")
        rule.onNodeWithText("Putar Offline").performClick()
        rule.waitForText("Premium sudah berakhir", substring = true)
        rule.waitUntil(10_000) { shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedService() != null }
        runService()
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Belum ada unduhan", substring = true)
    }
}
