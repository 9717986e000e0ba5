/*
 * Robolectric tests cover buying a package from the Paket tab. The buy helper waits for the
 * catalogue, opens Paket and presses "Beli <pack>". Each test then compares what the app did with
 * the backend's orders, users and request log. A guest must end up adopting the returned session,
 * a member's order must belong to that member, and a session ended on the server must lead to a
 * toast and no order.
 */
package id.selnorio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import id.selnorio.app.net.SessionStore
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 5: buying from the Paket tab as a guest, as a member, and with a session the server ended. */
@RunWith(RobolectricTestRunner::class)
class BuyingTest {
    @get:Rule val rule = appRule()

    private val store get() = SessionStore(ApplicationProvider.getApplicationContext())

    /**
     * The pack argument must match the button text, for example "Premium" for "Beli Premium".
     */
    private fun buy(pack: String) {
        rule.waitForText("Keroncong Malam", substring = true)
        rule.tab("Paket")
        rule.onNodeWithText("Beli $pack").performScrollTo().performClick()
    }

    @Test fun guestBuyAdoptsTheReturnedSession() {
        launchApp()
        buy("Premium")
        rule.waitForText("Menunggu pembayaran")
        // last() is the order this test just placed, because each test makes only one purchase.
        val order = backend.orders.last()
        val guest = backend.users.first { it.id == order.userId }
        assertTrue(guest.isGuest)
        assertEquals(guest.username, store.cachedUser()?.username)
        // Each entry in hits reads "METHOD path Bearer token". A match shows the order is being
        // polled with the guest token the app adopted.
        assertTrue(backend.hits.any { it == "GET /api/orders/${order.id} Bearer ${store.token}" })
    }

    @Test fun memberBuyCreatesTheOrderForTheMember() {
        storedSession("citra")
        launchApp()
        buy("Harian")
        rule.waitForText("Menunggu pembayaran")
        val order = backend.orders.last()
        assertEquals("harian", order.pack)
        assertEquals("citra", backend.users.first { it.id == order.userId }.username)
    }

    @Test fun endedSessionSendsToAkun() {
        val auth = storedSession("dedi")
        launchApp()
        rule.waitForText("Keroncong Malam", substring = true)
        // the session ends on the server, e.g. by a logout elsewhere
        (URL(backend.url + "/api/auth/logout").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; setRequestProperty("Authorization", "Bearer ${auth.token}"); responseCode
        }
        buy("Harian")
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Sesi berakhir. Masuk lagi untuk membeli paket." }
        // No order may exist for dedi, so the ended session must have stopped the purchase before
        // any order was made.
        assertTrue(backend.orders.none { backend.users.first { u -> u.id == it.userId }.username == "dedi" })
    }
}
