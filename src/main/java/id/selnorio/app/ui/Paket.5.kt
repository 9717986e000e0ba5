package id.selnorio.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Part 5 of 7 of the payment screen code in Paket.kt. It holds small state readers and
// writers, the order loader, and the click handlers that go back, copy the amount, switch
// tabs, bump a counter and start the background tasks.
// Used here, declared in other parts:
//   fun writeOrder(state: MutableState<Api.Order>, order: Api.Order)
//   private fun writeCounter(state: MutableIntState, i: Int)

private fun readOrder(state: MutableState<Api.Order>): Api.Order = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String?>): String? = state.value

private fun writeText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readCounter(state: MutableIntState): Int = state.intValue

private fun readImage(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

// Loads the order and, the first time it shows up as paid, refreshes the user.
suspend fun loadOrder(
    token: Long,
    state: AppState,
    orderRef: MutableState<Api.Order>,
    doneFlag: MutableState<Boolean>,
) {
    val order = Api.getOrder(token)
    // The new order is stored before the paid check, so the screen updates even when no refresh
    // follows. If getOrder throws, nothing is written.
    writeOrder(orderRef, order)
    // The flag makes refreshMe run only on the first load that sees the order paid. Later loads
    // still update the order but skip the refresh until the flag is reset.
    if (order.isPaid && !readFlag(doneFlag)) {
        writeFlag(doneFlag, true)
        state.refreshMe()
    }
}

private fun goBack(state: AppState) {
    state.back()
}

private fun reloadOrder(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    orderId: Long,
    state: AppState,
    orderRef: MutableState<Api.Order>,
    doneFlag: MutableState<Boolean>,
) {
    scope.launch {
        writeFlag(loading, true)
        writeText(errorMsg, null)
        try {
            loadOrder(orderId, state, orderRef, doneFlag)
        } catch (e: Exception) {
            writeText(errorMsg, e.message)
        } finally {
            // In finally, so loading ends after both success and failure.
            writeFlag(loading, false)
        }
    }
}

private fun copyAmount(urlClip: ClipboardManager, current: Api.Order, state: AppState) {
    val labelText = "Nominal"
    val textVal = current.amountDue.toString()
    val annotated = AnnotatedString(textVal)
    urlClip.setText(annotated)
    state.setToast("$labelText tersalin")
}

private fun goCatalog(state: AppState) {
    state.switchTab(Dest.Katalog)
}

private fun goPaket(state: AppState) {
    state.switchTab(Dest.Paket)
}

private fun incrementSnapshot(snapshot: MutableIntState) {
    val curr = readCounter(snapshot)
    val nextValue = curr + 1
    writeCounter(snapshot, nextValue)
}

private suspend fun checkPayState(
    orderToken: Long,
    state: AppState,
    errorMsg: MutableState<String?>,
    verifying: MutableState<Boolean>,
    snapshot: MutableState<Int>,
) {
    try {
        val latest = Api.getOrder(orderToken)
        // The amount is turned into an Int before it is put in the message.
        val amountDue = latest.amountDue.toInt().toString()
        // The counter goes up on every finished check, success or failure, so readers can tell a
        // new result arrived even when the text is unchanged.
        snapshot.value = snapshot.value + 1
        // Every branch, including the catch, clears the verifying flag, so it cannot stay set
        // after a check ends.
        if (latest.isPaid) {
            writeFlag(verifying, false)
            state.setToast("Pembayaran diterima! Terima kasih.")
            writeText(errorMsg, null)
        } else if (state.user == null) {
            val msg = "Nominal belum cair. Jika sudah bayar, login lalu balik ke tab Pembayaran untuk tombol cek status."
            writeText(errorMsg, msg)
            writeFlag(verifying, false)
        } else {
            val snapStr = "Belum terdata. Sisa tagihan: Rp$amountDue. Pastikan transfer tepat sampai 3 digit terakhir."
            writeText(errorMsg, snapStr)
            writeFlag(verifying, false)
        }
    } catch (e: Exception) {
        // A fixed text is used when the exception has no message.
        val longErr = e.message ?: "Gagal cek status. Coba lagi sebentar."
        writeText(errorMsg, longErr)
        val curr = snapshot.value
        val nextVal = curr + 1
        snapshot.value = nextVal
        writeFlag(verifying, false)
    }
}

private fun startPayRefresh(
    scope: CoroutineScope,
    orderId: Long,
    state: AppState,
    errMsg: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    snapshot: MutableState<Int>,
) {
    scope.launch {
        // This launcher never sets the flag; checkPayState only clears it.
        checkPayState(orderId, state, errMsg, refreshing, snapshot)
    }
}

// Marks the check as running before the coroutine starts; the coroutine clears it again.
private fun startStatusCheck(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    orderId: Long,
    orderRef: MutableState<Api.Order>,
    message: MutableState<String?>,
) {
    writeFlag(checking, true)
    scope.launch {
        try {
            val order = Api.getOrder(orderId)
            writeOrder(orderRef, order)
            writeText(message, null)
        } catch (e: Exception) {
            writeText(message, e.message)
        } finally {
            writeFlag(checking, false)
        }
    }
}
