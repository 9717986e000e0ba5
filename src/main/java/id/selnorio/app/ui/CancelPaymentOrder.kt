/*
 * Cancels an order through the API, storing the returned order or an error message.
 */
package id.selnorio.app.ui

import androidx.compose.runtime.MutableState
import id.selnorio.app.net.Api

suspend fun cancelPaymentOrder(
  orderId: Long,
  order: MutableState<Api.Order?>,
  error: MutableState<String>,
  cancelling: MutableState<Boolean>,
) {
  try { order.value = Api.cancelOrder(orderId) }
  catch (e: Exception) {
    error.value = (e as? Api.ApiException)?.message ?: "Gagal membatalkan order."
  }
  finally {
    // Reset on success and failure alike.
    cancelling.value = false
  }
}
