/*
 * Sends the form to Api.login when mode is "login" and to Api.register otherwise. A reply with a
 * token signs the user in through AppState, reloads the profile, greets them and opens
 * Dest.Katalog.
 */
package id.selnorio.app.ui

import androidx.compose.runtime.MutableState

import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest

internal suspend fun authFormsSubmit(
    app: AppState,
    mode: MutableState<String>,
    login: MutableState<String>,
    password: MutableState<String>,
    email: MutableState<String>,
    username: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val resp = if (mode.value == "login") {
            Api.login(
                login.value.trim(),
                password.value,
            )
        } else {
            // Email, username and login are trimmed, but the password is sent exactly as typed.
            Api.register(
                email.value.trim(),
                username.value.trim(),
                password.value,
            )
        }
        // A response without a session token sends the user back to the login form.
        if (resp.token.isBlank()) {
            error.value = "Server tidak mengembalikan sesi. Coba masuk manual."
            mode.value = "login"
            return
        }
        app.onLoggedIn(resp)
        app.refreshMe()
        app.toast = "Selamat datang, ${resp.user.username}!"
        app.switchTab(Dest.Katalog)
    } catch (e: Api.ApiException) {
        // ApiException messages are shown as they are, and any other failure gets a fixed
        // connection message.
        error.value = e.message
    } catch (_: Exception) {
        error.value = "Gagal terhubung ke server. Periksa koneksi lalu coba lagi."
    } finally {
        // This also runs after the early return, so busy is cleared on every exit.
        busy.value = false
    }
}
