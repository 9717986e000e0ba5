/*
 * Checks the purchase history. A session with a paid harian package gets a second, unpaid premium
 * order. After launch, Riwayat Pembelian under Paket must list a paid (Lunas) and a waiting
 * (Menunggu) order, and tapping the waiting one must reopen its payment for Paket Premium.
 */
package id.selnorio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.selnorio.app.net.Api
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: Riwayat Pembelian lists the orders; tapping one reopens its payment. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule val rule = appRule()

    @Test fun listsOrdersAndReopensPayment() {
        val auth = storedSession("gita", pack = "harian")
        // storedSession resets Api.token to null after placing its own order, so the token is set
        // again for this direct call.
        Api.token = auth.token
        runBlocking { Api.createOrder("premium", "gita-2") }
        launchApp()
        rule.waitForText("Keroncong Malam", substring = true)
        rule.tab("Paket")
        rule.onNodeWithText("Riwayat Pembelian").performScrollTo().performClick()
        rule.waitForText("Lunas")
        rule.onNodeWithText("Menunggu").assertExists()
        rule.onNodeWithText("Ketuk untuk melanjutkan pembayaran", substring = true).performClick()
        rule.waitForText("Menunggu pembayaran")
        rule.onNodeWithText("Paket Premium").assertExists()
    }
}
