package id.selnorio.app.ui

import androidx.compose.runtime.MutableState
import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState

suspend fun checkPaymentStatus(
  orderId: Long,
  app: AppState,
  order: MutableState<Api.Order?>,
  paidHandled: MutableState<Boolean>,
  error: MutableState<String>,
) {
  // Unlike loadPaymentOrder, this does not toggle loading; an earlier message is cleared on success.
  try { loadOrder(orderId, app, order, paidHandled); error.value = "" }
  catch (e: Exception) {
    error.value = (e as? Api.ApiException)?.message ?: "Gagal memeriksa status."
  }
}
