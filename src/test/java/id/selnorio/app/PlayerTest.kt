package id.selnorio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
