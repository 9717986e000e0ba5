/*
 * Checks SessionStore's saved state. Expiry checks run on the server's clock through an offset
 * taken from server_now. An unreadable time or expiry has a defined fallback. A blank token or
 * clear() removes the stored values.
 */
package id.selnorio.app.net

import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    private val hour = 3_600_000L

    private fun user(harian: Long?, premium: String) = Api.User(
        1, "a@b.id", "ayu", harian?.let { Instant.ofEpochMilli(it).toString() } ?: "", premium, true, true,
    )

    @Test fun expiryFollowsTheServersClock() {
        val now = System.currentTimeMillis()
        // the server runs an hour ahead of the device
        store.saveUser(user(now + 2 * hour, Instant.ofEpochMilli(now + hour / 2).toString()), Instant.ofEpochMilli(now + hour).toString())
        // The offset is server_now minus the device time: now + hour minus now gives one hour, and
        // the 5 s tolerance covers the time that passes while the test runs.
        assertEquals(hour.toDouble(), store.serverOffsetMs.toDouble(), 5_000.0)
        // On the server's clock it is now + 1 h, so harian, ending at now + 2 h, is still active,
        // while premium, ending at now + 30 min, has already ended.
        assertTrue(store.isHarianActive())
        assertFalse(store.isPremiumActive())

        // an unreadable server_now keeps the offset; an unreadable expiry is not active
        store.saveUser(user(null, "kapan-kapan"), "bukan waktu")
        assertEquals(hour.toDouble(), store.serverOffsetMs.toDouble(), 5_000.0)
        assertFalse(store.isHarianActive())
        assertFalse(store.isPremiumActive())
    }

    @Test fun blankTokenIsRemovedAndClearWipesTheSession() {
        store.saveSession("t", user(null, ""))
        assertEquals("t", store.token)
        store.token = " "
        assertNull(store.token)
        store.saveUser(user(null, ""), Instant.now().plusSeconds(600).toString())
        store.clear()
        assertNull(store.cachedUser())
        assertEquals(0L, store.serverOffsetMs)
    }
}
