/*
 * Robolectric UI tests drive the Akun tab through its logged-out and logged-in flows. Each test
 * launches the app, waits for the catalogue's first title, switches to Akun, then fills fields and
 * presses buttons by their visible text. Results are checked three ways: through toasts, through
 * the session that SessionStore persisted, and through the backend's user records.
 */
package id.selnorio.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import id.selnorio.app.net.Api
import id.selnorio.app.net.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 8 and 9: Akun logged out (login, register, form checks) and logged in (guest claim, logout). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val rule = appRule()

    /**
     * This is a getter, so each access builds a new SessionStore and reads the session as
     * currently persisted.
     */
    private val store get() = SessionStore(ApplicationProvider.getApplicationContext())

    private fun openAkun() {
        launchApp()
        // Waiting for a catalogue title makes sure the first load has finished before the tab is
        // switched.
        rule.waitForText("Keroncong Malam", substring = true)
        rule.tab("Akun")
    }

    /**
     * Fields are found by label and scrolled into view first, because the form can be taller than
     * the test window.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    /**
     * Requiring a click action picks the button, since the same text, such as "Daftar", can also
     * appear on a plain label.
     */
    private fun press(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test fun registerChecksTheFormThenSignsIn() {
        openAkun()
        press("Daftar")
        type("Email", "hana@contoh.id")
        type("Username", "hana")
        // Five characters is one below the minimum. The assert below shows the form is rejected
        // before any user is created.
        type("Password", "12345")
        press("Daftar")
        rule.waitForText("Password minimal 6 karakter.")
        assertFalse(backend.users.any { it.username == "hana" })

        // performTextInput appends to the field, so "12345" plus "6" gives the six-character
        // "123456".
        type("Password", "6")
        press("Daftar")
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Selamat datang, hana!" }
        rule.waitForText("Cari judul video…")
        // The stored email shows that registering also saved a session.
        assertEquals("hana@contoh.id", store.cachedUser()?.email)
    }

    @Test fun loginWithUsername() {
        // backend is evaluated before Api is called directly, outside the UI.
        backend
        // The account exists on the server, but the app holds no session, so the test starts from
        // the login form.
        runBlocking { Api.register("indra@contoh.id", "indra", "rahasia1") }
        openAkun()
        type("Email atau username", "indra")
        type("Password", "rahasia1")
        press("Masuk")
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Selamat datang, indra!" }
        assertEquals("indra", store.cachedUser()?.username)
    }

    @Test fun guestClaimsTheAccountThenLogsOut() {
        backend
        // The guest session is saved before launch, so the app opens already signed in as that
        // guest.
        val guest = runBlocking { Api.guestOrder("harian", "joko-key") }.auth
        store.saveSession(guest.token, guest.user)
        openAkun()
        rule.waitForText("Kamu masuk sebagai tamu")
        type("Email", "joko@contoh.id")
        type("Password", "rahasia1")
        press("Simpan Akun")
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Akunmu sudah permanen — sekarang bisa masuk dengan email + password." }
        // waitForIdle lets recomposition after the toast finish before the guest banner is
        // checked.
        rule.waitForIdle()
        rule.onNodeWithText("Kamu masuk sebagai tamu").assertDoesNotExist()
        // The server-side record must now be permanent, not only the UI.
        assertFalse(backend.users.first { it.id == guest.user.id }.isGuest)

        press("Keluar")
        // Logout clears the stored token asynchronously, so the test waits on the store rather
        // than on the UI.
        rule.waitUntil(10_000) { store.token == null }
        rule.tab("Akun")
        rule.waitForText("Email atau username")
        // The in-memory token must be cleared as well as the persisted one.
        assertNull(Api.token)
    }
}
