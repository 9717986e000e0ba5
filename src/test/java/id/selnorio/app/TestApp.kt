package id.selnorio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.MessageQueue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import id.selnorio.app.net.Api
import id.selnorio.app.net.SessionStore
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/** The stand-in backend, once per test JVM; Api's host setting points at it. */
val backend: Backend by lazy { Backend().start().also { System.setProperty("selnorio.host", it.url) } }

/**
 * The compose rule, with the screens' coroutines on the main thread as the app's own dispatcher runs them:
 * queued, and run whenever the main looper goes idle. The default runs them unconfined, so after an Api
 * call they went on on the IO thread (and a Toast from there fails).
 */
@OptIn(ExperimentalTestApi::class)
fun appRule(): ComposeTestRule {
    val dispatcher = StandardTestDispatcher()
    val rule = createEmptyComposeRule(dispatcher)
    return object : ComposeTestRule by rule {
        // each poll lets the main looper run, as the app's queued work needs it to
        override fun waitUntil(timeoutMillis: Long, condition: () -> Boolean) = rule.waitUntil(timeoutMillis) { rule.waitForIdle(); condition() }

        override fun apply(base: Statement, description: Description): Statement {
            val test = rule.apply(object : Statement() {
                override fun evaluate() {
                    val runQueued = MessageQueue.IdleHandler { dispatcher.scheduler.runCurrent(); true }
                    Looper.getMainLooper().queue.addIdleHandler(runQueued)
                    try { base.evaluate() } finally {
                        launched.onEach { it.close() }.clear()
                        Looper.getMainLooper().queue.removeIdleHandler(runQueued)
                    }
                }
            }, description)
            return object : Statement() {
                // The rule's teardown runs the coroutines still queued (say, an Api call that returned after
                // the activity closed); a state write there has Compose's one-per-JVM AndroidUiDispatcher post
                // the snapshot apply to the main looper. Robolectric drops that queue before the next test,
                // and the dispatcher, still marked as scheduled, never posts again: every later test in the
                // JVM then sees pending snapshot changes and never gets idle. So the looper runs it here.
                override fun evaluate() = try { test.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
            }
        }
    }
}

/** The activities that a test started; its rule closes them, so that the next test starts idle. */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts the app as its host does: SelnorioApp (already created by Robolectric), then MainActivity. */
fun launchApp(): ActivityScenario<MainActivity> {
    backend
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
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

/** Taps a bottom-bar tab by its icon, once the bar is there (after boot). */
fun ComposeTestRule.tab(name: String) {
    waitUntil(10_000) { onAllNodesWithContentDescription(name, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription(name, useUnmergedTree = true).performClick()
}

fun screenshot(scenario: ActivityScenario<MainActivity>, file: String) = scenario.onActivity { activity ->
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
