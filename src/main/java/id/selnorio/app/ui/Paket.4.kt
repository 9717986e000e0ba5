package id.selnorio.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState
import id.selnorio.app.util.fmtDateTimeId
import id.selnorio.app.util.fmtRp
import kotlinx.coroutines.delay

// ─── Top-level loaders ────────────────────────────────────────────────────────

private suspend fun loadOrder(
    orderId: Long,
    app: AppState,
    orderState: MutableState<Api.Order?>,
    paidHandledState: MutableState<Boolean>,
) {
    val order = Api.ordersGet(app.session, orderId)
    // A failed fetch throws before this assignment, so the previously shown order stays on screen.
    orderState.value = order

    // Mark the paid transition as handled only once
    if (order.isPaid() && !paidHandledState.value) {
        // Nothing shown here resets the flag, so it only ever goes from false to true for this
        // screen instance.
        paidHandledState.value = true
    }
}

// ─── PaymentScreen ────────────────────────────────────────────────────────────

@Composable
fun PaymentScreen(app: AppState, orderId: Long) {
    val scope = rememberCoroutineScope()

    val order = remember { mutableStateOf<Api.Order?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val canceling = remember { mutableStateOf(false) }
    val qrRetry = remember { mutableIntStateOf(0) }
    val qrBitmapState = remember { mutableStateOf<ImageBitmap?>(null) }
    val qrError = remember { mutableStateOf("") }
    // Guard so the paid-success side effect fires only once
    val paidHandled = remember { mutableStateOf(false) }

    val clipboard = LocalClipboardManager.current

    // ── Initial load ─────────────────────────────────────────────────────────
    LaunchedEffect(orderId) {
        loading.value = true
        // Cleared before loading so an old error does not flash over the spinner.
        error.value = ""
        try {
            loadOrder(orderId, app, order, paidHandled)
        } catch (e: Exception) {
            // Same fallback rule as the QR fetch: only ApiException messages reach the user.
            error.value = (e as? Api.ApiException)?.message ?: "Gagal memuat order."
        } finally {
            // In finally so the spinner always stops, even when the load throws.
            loading.value = false
        }

        // ── Auto-poll every 5 s until the order reaches a terminal state ─────
        while (true) {
            // The first poll waits 5 s after the initial load. Polling still runs when that load
            // failed, because the loop only stops once an order exists and is terminal. Leaving
            // the screen or changing orderId cancels this effect's coroutine, and delay() ends the
            // loop.
            delay(5_000)
            val current = order.value
            // Checks the latest state written by loadOrder. A null order keeps the poll going.
            if (current != null && current.isTerminal()) break
            try {
                loadOrder(orderId, app, order, paidHandled)
            } catch (e: Exception) {
                // Silently ignore poll errors; next tick will retry
            }
        }
    }

    // ── QR fetch (re-runs when orderId or retry counter changes) ─────────────
    LaunchedEffect(orderId, qrRetry.intValue) {
        // Only the error is cleared here. The previous bitmap is kept, so a failed "Muat Ulang QR"
        // still shows the old QR, since the bitmap takes precedence over qrError in the layout
        // below.
        qrError.value = ""
        try {
            val bytes = Api.qrPngBytes(orderId)
            // decodeByteArray returns null for unreadable bytes instead of throwing, so that case
            // needs its own message.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap != null) {
                qrBitmapState.value = bitmap.asImageBitmap()
            } else {
                qrError.value = "Kode QR tidak dapat dibaca."
            }
        } catch (e: Exception) {
            // Non-ApiException failures, or an ApiException with a null message, fall back to the
            // generic text.
            qrError.value = (e as? Api.ApiException)?.message ?: "Kode QR gagal dimuat."
        }
    }

    // ── Layout ────────────────────────────────────────────────────────────────
    Column(
        Modifier
            .fillMaxSize()
            .background(selnorioBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            val onBack = remember(app) { { goBack(app) } }
            IconButton(onClick = onBack) { backIconContent() }
            Text(
                "Pembayaran",
                color = selnorioText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 10.dp),
            )
        }

        when {
            // The spinner only replaces the page while no order exists. A later reload with an
            // order present keeps the current content visible.
            loading.value && order.value == null -> LoadingBox()

            // An error with an order present does not replace the page. It shows only through
            // ErrorText in the awaiting-payment branch.
            error.value.isNotBlank() && order.value == null -> {
                val onRetry = remember(scope, orderId, app) {
                    { retryOrder(scope, loading, error, orderId, app, order, paidHandled) }
                }
                ErrorState(error.value, onRetry)
            }

            order.value != null -> {
                val o = order.value!!
                // Keyed on o, so each poll that yields a new order object rebuilds the click
                // handlers with the current amount.
                val copyAmountAction = remember(clipboard, o, app) { { copyAmount(clipboard, o, app) } }
                val copyAmountButtonAction = remember(clipboard, o, app) { { copyAmountButton(clipboard, o, app) } }
                // Bumping qrRetry changes the key of the QR LaunchedEffect, which restarts the
                // fetch.
                val reloadQrAction = remember { { reloadQr(qrRetry) } }
                val checkStatusAction = remember(scope, orderId, app) { { checkStatus(scope, orderId, app, order, paidHandled, error) } }
                // canceling is passed in so the cancel button below can disable itself while the
                // request runs.
                val cancelOrderAction = remember(scope, orderId) { { cancelOrder(scope, canceling, orderId, order, error) } }
                val newOrderAction = remember(app) { { newOrder(app) } }
                val watchAction = remember(app) { { startWatching(app) } }
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Pack name
                    val packLabel = if (o.pack == "premium") "Paket Premium" else "Paket Harian"
                    Text(
                        packLabel,
                        color = selnorioText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))

                    // NOMINAL UNIK — large, tappable
                    Text(
                        fmtRp(o.amountDue),
                        color = selnorioAccent,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.clickable(onClick = copyAmountAction),
                    )
                    Text(
                        "Harga ${fmtRp(o.priceRp)} + kode unik ${o.uniqueCode}",
                        color = selnorioSecondary,
                        fontSize = 12.5.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Bayar PERSIS sampai 3 digit terakhir lewat QRIS (semua e-wallet / m-banking).",
                        color = selnorioText,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    // A blank expiresAt hides the validity line instead of formatting an empty
                    // date.
                    if (o.expiresAt.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Berlaku s/d ${fmtDateTimeId(o.expiresAt)}",
                            color = selnorioSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    GhostButton(
                        label = "Salin Nominal",
                        onClick = copyAmountButtonAction,
                    )

                    Spacer(Modifier.height(18.dp))

                    // ── State-specific content ─────────────────────────────
                    when {
                        // PAID
                        o.isPaid() -> {
                            Text("✅", fontSize = 40.sp)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Pembayaran berhasil! Paket kamu sudah aktif.",
                                color = selnorioGreen,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            )
                            // Blank activeUntil skips the date line but still shows the success
                            // message.
                            if (o.activeUntil.isNotBlank()) {
                                Text(
                                    "Aktif s/d ${fmtDateTimeId(o.activeUntil)}",
                                    color = selnorioSecondary,
                                    fontSize = 12.5.sp,
                                )
                            }
                            Spacer(Modifier.height(16.dp))
                            AccentButton(
                                label = "Mulai Menonton",
                                onClick = watchAction,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }

                        // EXPIRED or CANCELLED
                        o.isExpired() || o.isCancelled() -> {
                            val msg = if (o.isExpired()) "Order ini sudah kedaluwarsa. Buat order baru untuk membeli paket."
                            else "Order ini sudah dibatalkan."
                            Text(
                                msg,
                                color = selnorioSecondary,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                            )
                            Spacer(Modifier.height(16.dp))
                            AccentButton(
                                label = "Buat Order Baru",
                                onClick = newOrderAction,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }

                        // AWAITING PAYMENT
                        else -> {
                            // QR area
                            Box(
                                Modifier
                                    .size(260.dp)
                                    .background(Color.White, RoundedCornerShape(14.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                val bitmap = qrBitmapState.value
                                // Bitmap first, then error, then placeholder. A bitmap from an
                                // earlier successful fetch hides any newer QR error.
                                if (bitmap != null) {
                                    Image(
                                        bitmap = bitmap,
                                        contentDescription = "Kode QR pembayaran",
                                        modifier = Modifier.size(244.dp),
                                    )
                                } else if (qrError.value.isNotBlank()) {
                                    Text(
                                        qrError.value,
                                        color = selnorioRed,
                                        fontSize = 12.5.sp,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.padding(16.dp),
                                    )
                                } else {
                                    Text(
                                        "Memuat QR…",
                                        color = selnorioSecondary,
                                        fontSize = 13.sp,
                                    )
                                }
                            }

                            Spacer(Modifier.height(10.dp))
                            GhostButton(
                                label = "Muat Ulang QR",
                                onClick = reloadQrAction,
                            )

                            Spacer(Modifier.height(14.dp))
                            StatusChip(label = "Menunggu pembayaran", color = selnorioAmber)

                            Spacer(Modifier.height(14.dp))
                            AccentButton(
                                label = "Cek Status",
                                onClick = checkStatusAction,
                                modifier = Modifier.fillMaxWidth(),
                            )

                            // error here may come from check-status or cancel actions, since load
                            // errors with an existing order are not shown elsewhere.
                            ErrorText(error.value)

                            Spacer(Modifier.height(10.dp))
                            GhostButton(
                                label = if (canceling.value) "Membatalkan…" else "Batalkan Order",
                                onClick = cancelOrderAction,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !canceling.value,
                            )
                        }
                    }

                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
