package id.selnorio.app

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: category chips filter, search is sent after typing stops, the next page loads on scroll. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule val rule = appRule()

    @Test fun chipsSearchAndPaging() {
        launchApp()
        rule.waitForText("Keroncong Malam", substring = true)

        // 30 videos, 12 a page: scrolling to the end of the grid asks for page 2
        rule.onAllNodes(hasScrollToIndexAction())[1].performScrollToIndex(11)
        rule.waitUntil(10_000) { backend.hits.any { it.startsWith("GET /api/videos?page=2 ") } }
        rule.waitForIdle()
        rule.onAllNodes(hasScrollToIndexAction())[1].performScrollToIndex(23)

        rule.onNodeWithText("Dokumenter").performClick()
        rule.waitForText("Gunung Bromo", substring = true)
        rule.onNodeWithText("Keroncong Malam", substring = true).assertDoesNotExist()

        rule.onNodeWithText("Cari judul video…").performTextInput("kopi")
        rule.waitForText("Kopi Gayo", substring = true)
        rule.onNodeWithText("Gunung Bromo", substring = true).assertDoesNotExist()
    }
}

/** In front of the stand-in: passes requests on, answers 503 to those with [failing] in them, holds those with [held]. */
class Gate {
    @Volatile var failing: String? = null
    @Volatile var held: String? = null
    @Volatile var holding = false
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val uri = ex.requestURI.toString()
            if (failing?.let { uri.contains(it) } == true) return@createContext ex.sendResponseHeaders(503, -1).also { ex.close() }
            while (held?.let { uri.contains(it) } == true) { holding = true; Thread.sleep(20) }
            val c = URL(backend.url + uri).openConnection() as HttpURLConnection
            val bytes = c.inputStream.readBytes()
            ex.sendResponseHeaders(c.responseCode, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
}

/** One per test JVM, in front of the stand-in; Api's host setting points at it. */
val gate: Gate by lazy { backend; Gate().also { System.setProperty("selnorio.host", it.url) } }

/** Job 2's loads when the category changes under them. */
@RunWith(RobolectricTestRunner::class)
class CatalogLoadTest {
    @get:Rule val rule = appRule()

    init {
        gate.failing = null
        gate.held = null
    }

    @Test fun pageOfTheEarlierCategoryThatComesLateIsDropped() {
        gate.held = "page=2"
        launchApp()
        rule.waitForText("Keroncong Malam", substring = true)
        rule.onAllNodes(hasScrollToIndexAction())[1].performScrollToIndex(11)
        rule.waitUntil(10_000) { gate.holding }
        rule.onNodeWithText("Dokumenter").performClick()
        rule.waitForText("Gunung Bromo", substring = true)
        // Dokumenter has 10 videos; the spinner after them is for Semua's page 2, still on its way
        rule.onAllNodes(hasScrollToIndexAction())[1].performScrollToIndex(9)
        val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        rule.waitUntil(10_000) { rule.onAllNodes(spinner).fetchSemanticsNodes().isNotEmpty() }
        gate.held = null
        rule.waitUntil(10_000) { rule.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Kolintang Manado", substring = true).assertDoesNotExist()
    }

    @Test fun failedLoadOfAnotherCategoryShowsTheError() {
        gate.failing = "category=dokumenter"
        launchApp()
        rule.waitForText("Keroncong Malam", substring = true)
        rule.onNodeWithText("Dokumenter").performClick()
        rule.waitForText("Coba Lagi")
        rule.onNodeWithText("Keroncong Malam", substring = true).assertDoesNotExist()
    }
}
