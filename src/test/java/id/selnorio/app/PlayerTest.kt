package id.selnorio.app

import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.datasource.DataSpec
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4: Putar streams with the bearer token. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val rule = appRule()

    @Test fun streamsWithTheBearerToken() {
        val auth = storedSession("kiki", pack = "harian")
        launchApp()
        rule.waitForText("Keroncong Malam", substring = true)
        rule.onNodeWithText("Keroncong Malam", substring = true).performClick()
        rule.waitForText("Video Lainnya")
        rule.onNodeWithText("Putar").performScrollTo().performClick()
        rule.waitForText("Streaming • gunakan kontrol untuk jeda & geser posisi")
        rule.waitUntil(10_000) { backend.hits.any { it == "GET /api/videos/21/stream Bearer ${auth.token}" } }
    }
}

/** Job 4's transport, in a class of its own: PlayerTest streams in its JVM's first test, as SelnorioApp's singletons keep that test's Application. */
@RunWith(RobolectricTestRunner::class)
class PlayerRedirectTest {
    /** A media request sent on to another server goes there without the session's token. */
    @Test fun redirectToAnotherServerDropsTheToken() {
        val hop = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        hop.createContext("/") { ex -> ex.responseHeaders.add("Location", "${backend.url}/thumbs/1.png"); ex.sendResponseHeaders(302, -1); ex.close() }
        hop.start()
        val source = TokenHttpDataSourceFactory { "rahasia" }.createDataSource()
        try { source.open(DataSpec(Uri.parse("http://127.0.0.1:${hop.address.port}/clip"))) } finally { source.close(); hop.stop(0) }
        assertTrue(backend.hits.contains("GET /thumbs/1.png "))
    }
}
