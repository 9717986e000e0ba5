/*
 * Logs out through AppState and then clears loggingOut once logout returns.
 */
package id.selnorio.app.ui

import androidx.compose.runtime.MutableState

import id.selnorio.app.state.AppState

internal suspend fun loggedInAccountLogout(app: AppState, loggingOut: MutableState<Boolean>) {
    app.logout()
    loggingOut.value = false
}
