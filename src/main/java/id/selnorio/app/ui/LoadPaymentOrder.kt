/*
 * Loads one order via loadOrder, which also gets app and paidHandled, raising loading and clearing
 * error first.
 */
package id.selnorio.app.ui

import androidx.compose.runtime.MutableState
import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState

suspend fun loadPaymentOrder(
  loading: MutableState<Boolean>,
  error: MutableState<String>,
  orderId: Long,
  app: AppState,
  order: MutableState<Api.Order?>,
  paidHandled: MutableState<Boolean>,
) {
  loading.value = true
  error.value = ""
  try { loadOrder(orderId, app, order, paidHandled) }
  catch (e: Exception) {
    // Non-API errors, or API errors without a message, get a fixed text.
    error.value = (e as? Api.ApiException)?.message ?: "Gagal memuat order."
  }
  finally {
    loading.value = false
  }
}
