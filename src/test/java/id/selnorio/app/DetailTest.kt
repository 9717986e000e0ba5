/*
 * Robolectric tests open the Detail screen for a catalogue video and check its metadata line and
 * recommendations. They then press Putar to check where it leads a guest and a member without a
 * package. openDetail is shared by both tests, which differ only in the starting session.
 */
package id.selnorio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.selnorio.app.util.fmtDateId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 3: Detail shows the video and recommendations; Putar routes a guest and a member without package. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @get:Rule val rule = appRule()

    private fun openDetail() {
        rule.waitForText("Keroncong Malam", substring = true)
        rule.onNodeWithText("Keroncong Malam", substring = true).performClick()
        rule.waitForText("Video Lainnya")
        // The expected date is built from the same raw value with fmtDateId, so the check follows
        // the device zone. For example, 17:00Z in a UTC+7 zone is midnight on 11 Nov, which gives
        // "11 Nov 2026".
        rule.onNodeWithText("Musik • 13:57 • ${fmtDateId("2026-11-10T17:00:00Z")}").assertExists()
        // performScrollTo fails when no node matches, so it also checks that this recommendation
        // is listed.
        rule.onNodeWithText("Langit Jingga", substring = true).performScrollTo()
    }

    @Test fun guestPutarOpensPackageSheet() {
        launchApp()
        openDetail()
        // With no session, Putar should open the package sheet rather than a player.
        rule.onNodeWithText("Putar").performScrollTo().performClick()
        rule.waitForText("Pilih Paket untuk Menonton")
    }

    @Test fun memberWithoutPackageGoesToPaket() {
        storedSession("budi")
        launchApp()
        openDetail()
        rule.onNodeWithText("Putar").performScrollTo().performClick()
        // "Beli Premium" appears only on the Paket tab, so finding it shows the member was sent
        // there.
        rule.waitForText("Beli Premium")
        assertEquals("🔒 Streaming perlu paket aktif. Pilih paket Harian atau Premium.", ShadowToast.getTextOfLatestToast())
    }
}
