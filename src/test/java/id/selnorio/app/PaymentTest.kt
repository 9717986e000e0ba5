/*
 * Runs an order from the Paket tab through both endings of the payment screen. When it is paid,
 * Cek Status must show success, update the cached user so it may download, and lead on to the
 * catalogue. When it is cancelled, the backend must record the cancel and Buat Order Baru must
 * lead back to the package status.
 */
package id.selnorio.app

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import id.selnorio.app.net.SessionStore
import id.selnorio.app.util.fmtRp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: the payment screen shows amount and QR; Cek Status after payment refreshes the user; cancel. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    @get:Rule val rule = appRule()

    /**
     * Expects the app to be launched already; pack is the label on the Beli button, such as
     * Premium or Harian.
     */
    private fun order(pack: String) {
        rule.waitForText("Keroncong Malam", substring = true)
        rule.tab("Paket")
        rule.onNodeWithText("Beli $pack").performScrollTo().performClick()
        rule.waitForText("Menunggu pembayaran")
    }

    @Test fun paidOrderRefreshesTheUser() {
        storedSession("eka")
        launchApp()
        order("Premium")
        val o = backend.orders.last()
        // The amount shown is the price plus the order's unique code, e.g. 35000 + 123 shows as
        // fmtRp(35123).
        rule.onNodeWithText(fmtRp(o.price + o.code)).assertExists()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Kode QR pembayaran").fetchSemanticsNodes().isNotEmpty() }

        // The order stays pending until markPaid. markPaid also extends the user's premium period,
        // which the refresh behind Cek Status then reads.
        backend.markPaid(o.id)
        rule.onNodeWithText("Cek Status").performScrollTo().performClick()
        rule.waitForText("Pembayaran berhasil! Paket kamu sudah aktif.")
        // This waits on the stored user rather than the screen, because canDownload in the
        // SessionStore cache is what the refresh must change.
        rule.waitUntil(10_000) { SessionStore(ApplicationProvider.getApplicationContext()).cachedUser()?.canDownload == true }
        rule.onNodeWithText("Mulai Menonton").performScrollTo().performClick()
        rule.waitForText("Cari judul video…")
    }

    @Test fun cancelOffersANewOrder() {
        storedSession("fitri")
        launchApp()
        order("Harian")
        rule.onNodeWithText("Batalkan Order").performScrollTo().performClick()
        rule.waitForText("Order ini sudah dibatalkan.")
        assertTrue(backend.orders.last().status == "cancelled")
        rule.onNodeWithText("Buat Order Baru").performScrollTo().performClick()
        rule.waitForText("Status Saya")
    }
}
