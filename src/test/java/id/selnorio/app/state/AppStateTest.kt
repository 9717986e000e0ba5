/*
 * Checks how AppState treats failures and tokens against canned replies. A 503 on refreshMe keeps
 * the session while a 403 ends it and clears both token copies. A purchase retried after a failure
 * reuses its idempotency key, while the one after a success gets a new key. A guest order answered
 * with an empty token logs nobody in.
 */
package id.selnorio.app.state

import androidx.test.core.app.ApplicationProvider
import id.selnorio.app.canned
import id.selnorio.app.net.Api
import id.selnorio.app.net.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val user = """{"id":3,"username":"sari","email":"sari@contoh.id"}"""
    private val order = """{"order":{"id":4,"package":"harian","status":"pending"}}"""

    private fun loggedIn(): AppState {
        canned
        val store = SessionStore(ApplicationProvider.getApplicationContext())
        store.saveSession("tok", Api.User(3, "sari@contoh.id", "sari", "", "", false, false))
        // Each test queues a user reply before calling this, for the call that boot makes.
        return AppState(store).also { runBlocking { it.boot() } }
    }

    /**
     * Pulls the idempotency_key value out of a recorded request, e.g. "idempotency_key":"abc"
     * gives abc; the !! fails the test when no key is there.
     */
    private fun keyOf(request: String) = Regex("\"idempotency_key\":\"([^\"]+)\"").find(request)!!.groupValues[1]

    @Test fun onlyUnauthorizedOrForbiddenEndsTheSession() {
        canned.reply(200, """{"user":$user}""")
        val state = loggedIn()
        canned.reply(503, """{"error":"maintenance","message":"Perawatan."}""")
        // refreshMe reports failure on the 503, but the session stays.
        assertFalse(runBlocking { state.refreshMe() })
        assertTrue(state.isLoggedIn)
        canned.reply(403, """{"error":"forbidden"}""")
        runBlocking { state.refreshMe() }
        assertFalse(state.isLoggedIn)
        assertNull(Api.token)
        assertNull(state.sessionStore.token)
    }

    @Test fun idempotencyKeyIsKeptAfterAFailedPurchaseAndClearedAfterSuccess() {
        canned.reply(200, """{"user":$user}""")
        val state = loggedIn()
        canned.reply(500, """{"error":"db","message":"Coba lagi."}""")
        canned.reply(200, order)
        canned.reply(200, order)
        // The first purchase meets the 500 and throws; runCatching lets the test go on.
        runCatching { runBlocking { state.purchase("harian") } }
        runBlocking { state.purchase("harian") }
        runBlocking { state.purchase("harian") }
        // Only the three order posts remain. keys[0] and keys[1] are the failed try and its retry,
        // and keys[2] is the purchase after that success.
        val keys = canned.requests.filter { it.startsWith("/api/orders ") }.map(::keyOf)
        assertEquals(keys[0], keys[1])
        assertNotEquals(keys[1], keys[2])
    }

    @Test fun guestOrderWithoutTokenAdoptsNoSession() {
        canned.reply(200, """{"token":"","user":{"id":9,"is_guest":true},"order":{"id":4,"package":"harian"}}""")
        val state = AppState(SessionStore(ApplicationProvider.getApplicationContext()))
        assertEquals(4L, runBlocking { state.purchase("harian") }.id)
        // The order's id still comes back, but the empty token leaves the state logged out.
        assertFalse(state.isLoggedIn)
    }
}
