/*
 * Makes the guest account permanent using em and the entered password. On success it refreshes the
 * user and shows a toast, failures go to claimError, and claimBusy is cleared either way.
 */
package id.selnorio.app.ui

import androidx.compose.runtime.MutableState

import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState

internal suspend fun loggedInAccountClaim(
    em: String,
    app: AppState,
    claimPassword: MutableState<String>,
    claimError: MutableState<String?>,
    claimBusy: MutableState<Boolean>,
) {
    try {
        // Turns the current guest account into a permanent one.
        Api.claim(em, claimPassword.value)
        // This is reached only when Api.claim did not throw.
        app.refreshMe()
        app.toast = "Akunmu sudah permanen — sekarang bisa masuk dengan email + password."
    } catch (e: Api.ApiException) {
        claimError.value = e.message
    } catch (_: Exception) {
        claimError.value = "Gagal terhubung ke server. Periksa koneksi lalu coba lagi."
    } finally {
        claimBusy.value = false
    }
}
