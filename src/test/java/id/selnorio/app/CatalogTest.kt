package id.selnorio.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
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
