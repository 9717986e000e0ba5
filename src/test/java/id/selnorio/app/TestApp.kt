package id.selnorio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import id.selnorio.app.net.Api
import id.selnorio.app.net.SessionStore
import java.io.File
import kotlinx.coroutines.runBlocking
import stubs.Backend

/** The stand-in backend, once per test JVM; Api's host setting points at it. */
val backend: Backend by lazy { Backend().start().also { System.setProperty("selnorio.host", it.url) } }

/** Starts the app as its host does: SelnorioApp (already created by Robolectric), then MainActivity. */
fun launchApp(): ActivityScenario<MainActivity> {
    backend
    return ActivityScenario.launch(MainActivity::class.java)
}

/** A stored session, as an earlier login leaves it. */
fun storedSession(username: String, pack: String? = null): Api.AuthResult {
    backend
    val auth = runBlocking { Api.register("$username@contoh.id", username, "rahasia1") }
    if (pack != null) {
        Api.token = auth.token
        val order = runBlocking { Api.createOrder(pack, "k-$username") }
        Api.token = null
        backend.markPaid(order.id)
    }
    SessionStore(ApplicationProvider.getApplicationContext()).saveSession(auth.token, auth.user)
    return auth
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Taps a bottom-bar tab by its icon. */
fun ComposeTestRule.tab(name: String) = onNodeWithContentDescription(name, useUnmergedTree = true).performClick()

fun screenshot(scenario: ActivityScenario<MainActivity>, file: String) = scenario.onActivity { activity ->
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
