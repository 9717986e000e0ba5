/*
 * Starts the app over a session saved before launch, with no package. Boot must call /api/me with
 * that session's token. The Akun and Paket tabs must show the account email and the inactive
 * streaming status, and system back on a video's detail screen must return to the catalogue.
 */
package id.selnorio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the start restores a stored session, the bottom bar switches tabs, back pops a pushed screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = appRule()

    @Test fun restoresSessionSwitchesTabsAndPopsBack() {
        val auth = storedSession("rina")
        val app = launchApp()
        rule.waitForText("Keroncong Malam", substring = true)
        assertTrue(backend.hits.any { it == "GET /api/me Bearer ${auth.token}" })

        rule.tab("Akun")
        rule.waitForText("rina@contoh.id")
        rule.tab("Paket")
        rule.waitForText("Streaming nonaktif")

        rule.tab("Katalog")
        rule.waitForText("Keroncong Malam", substring = true)
        rule.onNodeWithText("Keroncong Malam", substring = true).performClick()
        rule.waitForText("Detail Video")
        // Back goes through the activity's OnBackPressedDispatcher, as a hardware back press
        // would.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Cari judul video…")
        rule.onNodeWithText("Detail Video").assertDoesNotExist()
    }
}
