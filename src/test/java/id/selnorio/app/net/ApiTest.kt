/*
 * Feeds canned HTTP replies, used in the order queued, to Api and checks how it reads the server's
 * bodies and errors. Bodies come in several shapes: nested or flat user objects, alternative key
 * names, numbers sent as strings, and arrays bare or wrapped. Each must map to the same models.
 * Error replies must become an ApiException with the status, the server's error code and a
 * message.
 */
package id.selnorio.app.net

import id.selnorio.app.canned
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ApiTest {
    /**
     * Runs the block and returns the ApiException it throws; any other outcome fails the test, and
     * the throw after fail only satisfies the return type.
     */
    private fun failure(block: suspend () -> Unit): Api.ApiException {
        try { runBlocking { block() } } catch (e: Api.ApiException) { return e }
        fail("no ApiException"); throw AssertionError()
    }

    @Test fun readsNestedFlatAndArrayBodies() {
        canned.reply(200, """{"token":"t1","user":{"id":7,"username":"nina","can_stream":true}}""")
        // Flat form: session_token and user_id stand where the nested form has token and user.id.
        canned.reply(200, """{"session_token":"t2","user_id":8,"name":"oki","premium_until":"2026-12-20T00:00:00Z"}""")
        canned.reply(200, """[{"category_id":3,"title":"Musik","slug":"musik","count":"4"}]""")
        // The relative thumb path must come out prefixed with Api.HOST, and the size sent as the
        // string "2048" must be read as a number.
        canned.reply(200, """{"data":[{"video_id":5,"name":"Klip","thumb":"thumbs/5.png","size":"2048"}],"total_pages":3}""")
        canned.reply(200, """{"order":{"order_id":9,"pack":"premium","amount":35123,"status":""}}""")

        val nested = runBlocking { Api.login("nina", "x") }
        assertEquals(Api.AuthResult("t1", Api.User(7, "", "nina", "", "", true, false)), nested)
        val flat = runBlocking { Api.login("oki", "x") }
        assertEquals("t2", flat.token)
        assertEquals(8L, flat.user.id)
        assertEquals("oki", flat.user.username)
        assertEquals("2026-12-20T00:00:00Z", flat.user.premiumUntil)
        assertEquals(listOf(Api.Category(3, "Musik", "musik", 4)), runBlocking { Api.categories() })

        val page = runBlocking { Api.videos(page = 2) }
        assertEquals(5L, page.videos.single().id)
        assertEquals("${Api.HOST}/thumbs/5.png", page.videos.single().thumbUrl)
        assertEquals(2048L, page.videos.single().sizeBytes)
        assertEquals(1, page.total) // total missing: this page's count
        assertEquals(3, page.pages)

        val order = runBlocking { Api.createOrder("premium", "k") }
        // The empty status in the reply is read as pending, which is not terminal.
        assertEquals("pending", order.status)
        assertTrue(!order.isTerminal)
        assertEquals(35123L, order.amountDue)
    }

    @Test fun mapsErrorReplies() {
        canned.reply(503, """{"error":"maintenance","message":"Server sedang perawatan."}""")
        // A body that is not JSON becomes the message as it is; the empty one after it gives the
        // fallback message "HTTP 503".
        canned.reply(503, "Service Unavailable")
        canned.reply(503, "")
        val json = failure { Api.categories() }
        assertEquals(503, json.httpCode)
        assertEquals("maintenance", json.serverError)
        assertEquals("Server sedang perawatan.", json.message)
        assertEquals("Service Unavailable", failure { Api.categories() }.message)
        val empty = failure { Api.categories() }
        assertEquals("", empty.serverError)
        assertEquals("HTTP 503", empty.message)
    }
}
