/*
 * Fetches the order history into orders, raising loading for the call and reporting failures
 * through error.
 */
package id.selnorio.app.ui

import androidx.compose.runtime.MutableState
import id.selnorio.app.net.Api

suspend fun loadHistoryOrders(
  loading: MutableState<Boolean>,
  error: MutableState<String>,
  orders: MutableState<List<Api.Order>>,
) {
  loading.value = true
  error.value = ""
  try { orders.value = Api.listOrders() }
  catch (e: Exception) {
    // On failure, orders keeps its previous list.
    error.value = (e as? Api.ApiException)?.message ?: "Gagal memuat riwayat."
  }
  finally {
    loading.value = false
  }
}
