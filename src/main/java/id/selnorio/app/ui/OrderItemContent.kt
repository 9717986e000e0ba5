/*
 * Renders the row at an index as an OrderRow that opens that order's payment destination.
 */
package id.selnorio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest

internal class OrderItemContent(
    private val items: List<Api.Order>,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        // Keyed on app and order, so the lambda survives recomposition until either changes.
        val openPayment: () -> Unit = remember(app, order) { { app.open(Dest.Payment(order.id)) } }
        OrderRow(order, openPayment)
    }
}
