/*
 * Lets the user buy one of two time-limited access packs, pay for the resulting order by QR, and
 * review past orders. The pack screen shows the account's tier status and a card for each pack. A
 * purchase asks AppState for a new order, then opens the payment screen for that order's id. The
 * payment screen loads the order, re-fetches it every five seconds until it reaches a terminal
 * state, and fetches the QR image separately. Compose state objects are passed into top-level
 * helpers; a shared paidHandled flag makes sure the user profile is refreshed only once, when the
 * order is first seen as paid.
 */
package id.selnorio.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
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
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest
import id.selnorio.app.util.fmtDateTimeId
import id.selnorio.app.util.fmtRp
import id.selnorio.app.util.fmtSisa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * These are display prices only: app.purchase receives just the pack id. On the payment screen the
 * amount to pay comes from the returned order's priceRp and amountDue, not from these constants.
 */
const val HARIAN_PRICE_RP = 5_000L
const val PREMIUM_PRICE_RP = 35_000L

/**
 * paket screen: my-status card, harian + premium package cards, and the link to
 * the purchase-history screen.
 */
@Composable
fun PaketScreen(app: AppState) {
    // Coroutines launched here belong to the composition and are cancelled when PaketScreen leaves
    // it; the finally block in buy still runs on cancellation.
    val scope = rememberCoroutineScope()

    // Both cards compare against this id. For example, while "premium" is in flight, the Harian
    // card gets buying=false and enabled=false, and the Premium card gets true and false, so both
    // buttons are disabled.
    val buying = remember { mutableStateOf<String?>(null) }        // pack id in flight
    // An empty string means no error; ErrorText is handed this value on every recomposition.
    val buyError = remember { mutableStateOf("") }

    // creates an order for the pack and opens its payment screen
    fun buy(pack: String) {
        // Set before the launch so that both buttons are disabled on the next recomposition; a
        // second tap cannot start a parallel order from either card.
        buying.value = pack
        // Clears the previous failure so that a retry does not show a stale message while it runs.
        buyError.value = ""
        scope.launch {
            try {
                // Navigation happens only after purchase returns an order, so any failure leaves
                // the user on this screen with the inline error.
                val order = app.purchase(pack)
                app.open(Dest.Payment(order.id))
            } catch (e: Api.ApiException) {
                // A 401 is treated as an ended session. Instead of an inline error, a toast is set
                // and the Akun tab is opened so the user can sign in again.
                if (e.httpCode == 401) {
                    app.toast = "Sesi berakhir. Masuk lagi untuk membeli paket."
                    app.switchTab(Dest.Akun)
                } else buyError.value = e.message
            } catch (e: Exception) {
                // Any other exception, such as a network failure, gets a fixed hint to check the
                // connection and retry.
                buyError.value = "Gagal membuat order. Periksa koneksi lalu coba lagi."
            } finally {
                // Runs after success, failure and cancellation, so buying is reset and the buttons
                // re-enable in every case.
                buying.value = null
            }
        }
    }

    // The whole page scrolls as a single column, so the status card, both pack cards and the
    // history button scroll together.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SelnorioBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Paket", color = SelnorioText, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(14.dp))

        // my status
        MyStatusCard(app)
        Spacer(Modifier.height(16.dp))

        // buy error
        ErrorText(buyError.value)

        // package cards: title, price, duration, features, selected, enabled, onClick
        PackageCard(
            "Harian",
            HARIAN_PRICE_RP,
            "24 jam",
            listOf(
                "Streaming semua video" to true,
                "Download offline" to false,
                "Berlaku 24 jam sejak pembayaran" to true,
            ),
            buying.value == "harian",
            buying.value == null,
            { buy("harian") },
        )
        Spacer(Modifier.height(14.dp))

        // Arguments are positional, in the order listed in the comment above the first card. Only
        // the label, price, feature list and pack id differ from the Harian card.
        PackageCard(
            "Premium",
            PREMIUM_PRICE_RP,
            "7 hari",
            listOf(
                "Streaming semua video" to true,
                "Download offline" to true,
                "Berlaku 7 hari sejak pembayaran" to true,
            ),
            buying.value == "premium",
            buying.value == null,
            { buy("premium") },
        )
        Spacer(Modifier.height(18.dp))

        // purchase history
        GhostButton(
            text = "Riwayat Pembelian",
            onClick = { app.open(Dest.History) },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(24.dp))
    }
}

/** Kartu status langganan (paket premium/harian terpisah). */
@Composable
fun MyStatusCard(state: AppState) {
    SelnorioCard {
        Column {
            Text("Status Saya", color = SelnorioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // Read once into a local so that the null check below smart-casts me for the whole
            // branch.
            val me = state.me
            // Both conditions are required. A logged-in flag with no loaded profile falls through
            // to the signed-out text and the sign-in button.
            if (state.isLoggedIn && me != null) {
                val store = state.sessionStore
                // The session store keeps premium and harian expiry separately, so each row judges
                // its own tier against effectiveNowMs, which is read again for each row.
                TierStatusRow("Premium", store.premiumExpiryMs(), store.effectiveNowMs())
                Spacer(Modifier.height(6.dp))
                TierStatusRow("Harian", store.harianExpiryMs(), store.effectiveNowMs())
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The chips reflect the profile's canStream and canDownload flags: green when
                    // a flag is on, the secondary colour when it is off.
                    StatusChip(if (me.canStream) "Streaming aktif" else "Streaming nonaktif", if (me.canStream) SelnorioGreen else SelnorioSecondary)
                    StatusChip(if (me.canDownload) "Download aktif" else "Download nonaktif", if (me.canDownload) SelnorioGreen else SelnorioSecondary)
                }
                // Only guest accounts get the amber hint about securing the account with email and
                // password.
                if (me.isGuest) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Kamu masuk sebagai tamu. Amankan akunmu dengan email + password di tab Akun agar aksesmu tidak hilang.",
                        color = SelnorioAmber, fontSize = 12.5.sp
                    )
                }
            } else {
                Text(
                    "Kamu belum masuk. Membeli paket bisa langsung tanpa daftar — atau masuk bila sudah punya akun.",
                    color = SelnorioSecondary, fontSize = 13.sp
                )
                Spacer(Modifier.height(10.dp))
                // Switches to the Akun tab instead of opening a screen on top of this one.
                AccentButton("Masuk / Daftar", { state.switchTab(Dest.Akun) }, Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Picks one of three texts. With no expiry it says there is no active pack. With an expiry after
 * now it shows the end time and the remaining time; for example, expiry = now + 90 000 ms passes
 * 90 000 to fmtSisa. Otherwise it shows when the pack ended. An expiry exactly equal to now counts
 * as ended because the comparison is strict.
 */
@Composable
private fun TierStatusRow(name: String, expiryMs: Long?, now: Long) {
    when {
        expiryMs == null -> Text("$name: Tidak ada paket aktif", color = SelnorioSecondary, fontSize = 13.5.sp)
        expiryMs > now -> Column {
            Text("$name aktif s/d ${fmtDateTimeId(expiryMs)}", color = SelnorioText, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            Text("Sisa waktu: ${fmtSisa(expiryMs - now)}", color = SelnorioSecondary, fontSize = 12.sp)
        }
        else -> Text("$name: berakhir ${fmtDateTimeId(expiryMs)}", color = SelnorioSecondary, fontSize = 13.5.sp)
    }
}

/**
 * Card for a fixed pack. Each feature pair's Boolean chooses a green filled check or a grey empty
 * circle. The button reads "Beli" plus the title and is enabled only when this card is not buying
 * and buyEnabled is true.
 */
@Composable
private fun PackageCard(
    title: String,
    priceRp: Long,
    durationLabel: String,
    features: List<Pair<String, Boolean>>,
    buying: Boolean,
    buyEnabled: Boolean,
    onBuy: () -> Unit,
) {
    SelnorioCard {
        Text(title, color = SelnorioText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // Duration and formatted price share one line, joined by a middle dot, e.g. "24 jam" then
        // fmtRp of the harian price.
        Text("$durationLabel · ${fmtRp(priceRp)}", color = SelnorioAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Person, null, tint = SelnorioGreen, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Fitur:", color = SelnorioText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        // Each pair is destructured into its label and its included flag; the list order is the
        // display order.
        features.forEach { (label, checked) ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 8.dp)) {
                Icon(if (checked) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    null, tint = if (checked) SelnorioGreen else SelnorioSecondary, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(10.dp))
                Text(label, color = SelnorioText, fontSize = 13.5.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The label stays the same while the order is being created; only the enabled state
        // changes.
        AccentButton(
            "Beli $title",
            onBuy,
            Modifier.fillMaxWidth().height(48.dp),
            enabled = !buying && buyEnabled,
        )
    }
}

// Card for one package: title, price, period, the feature checklist and the order button.
@Composable
private fun PackageCard(
    pkg: JSONObject,
    isLoading: Boolean,
    onBeli: (JSONObject) -> Unit,
) {
    // Missing keys fall back to defaults, so an empty JSON object renders as "Paket" with price 0
    // and period "bulan".
    val name = pkg.optString("name", "Paket")
    val price = pkg.optLong("price", 0L)
    val period = pkg.optString("period", "bulan")

    // optJSONArray yields null when "features" is absent or not an array, and the checklist then
    // stays empty.
    val feats = pkg.optJSONArray("features")
    val featureList = mutableListOf<Pair<String, Boolean>>()
    if (feats != null) {
        for (i in 0 until feats.length()) {
            // Entries that are not JSON objects are skipped. A feature without "ok" counts as
            // included, and one without "text" shows an empty label.
            val f = feats.optJSONObject(i) ?: continue
            featureList.add(f.optString("text", "") to f.optBoolean("ok", true))
        }
    }

    // The whole package object is passed back to the caller, which decides what order to create
    // from it.
    val onClick = { onBeli(pkg) }
    val enabled = !isLoading

    SelnorioCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Name + period row
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    color = SelnorioText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = period,
                    color = SelnorioSecondary,
                    fontSize = 12.5.sp,
                )
            }

            Spacer(Modifier.height(6.dp))

            Text(
                text = fmtRp(price),
                color = SelnorioAccent,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // With the default period this reads "per bulan".
            Text(
                text = "per $period",
                color = SelnorioSecondary,
                fontSize = 12.sp,
            )

            Spacer(Modifier.height(12.dp))

            for ((text, ok) in featureList) {
                Row(
                    modifier = Modifier.padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Excluded features get a red cross with a content description, so screen
                    // readers announce whether each item is included.
                    Icon(
                        imageVector = if (ok) Icons.Filled.Check else Icons.Filled.Close,
                        contentDescription = if (ok) "Termasuk" else "Tidak termasuk",
                        modifier = Modifier.size(17.dp),
                        tint = if (ok) SelnorioGreen else SelnorioRed,
                    )
                    Text(
                        text = text,
                        modifier = Modifier.padding(start = 8.dp),
                        color = if (ok) SelnorioText else SelnorioSecondary,
                        fontSize = 13.5.sp,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            // While isLoading is true, the label changes to a progress text and the button is
            // disabled at the same time.
            AccentButton(
                text = if (isLoading) "Membuat Order…" else "Beli $name",
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
            )
        }
    }
}

// ─── PaymentScreen ────────────────────────────────────────────────────────────

@Composable
fun PaymentScreen(app: AppState, orderId: Long) {
    val scope = rememberCoroutineScope()

    // Stays null until the first successful load. The layout's branches choose between loading,
    // error and order views based on it.
    val order = remember { mutableStateOf<Api.Order?>(null) }
    // Starts true so the loading box shows on the first frame, before the effect has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val canceling = remember { mutableStateOf(false) }
    // Its value is a key of the QR effect, so incrementing it cancels any running fetch and starts
    // a new one.
    val qrRetry = remember { mutableIntStateOf(0) }
    // Not cleared when a retry starts, so a previously decoded QR stays visible while a new fetch
    // runs.
    val qrBitmapState = remember { mutableStateOf<ImageBitmap?>(null) }
    val qrError = remember { mutableStateOf("") }
    // Guard so the paid-success side effect fires only once
    val paidHandled = remember { mutableStateOf(false) }

    // The clipboard can only be read during composition, so it is captured here for the copy
    // handler to use later.
    val clipboard = LocalClipboardManager.current

    // ── Initial load ─────────────────────────────────────────────────────────
    LaunchedEffect(orderId) {
        // The effect is keyed on orderId; a different id cancels this coroutine, including its
        // poll loop, and starts over.
        loading.value = true
        error.value = ""
        try {
            loadOrder(orderId, app, order, paidHandled)
        } catch (e: Exception) {
            // Shows the API's message when the exception is an ApiException with a message;
            // otherwise a fixed text.
            error.value = (e as? Api.ApiException)?.message ?: "Gagal memuat order."
        } finally {
            loading.value = false
        }

        // ── Auto-poll every 5 s until the order reaches a terminal state ─────
        while (true) {
            // The delay comes first, so the first poll runs five seconds after the initial load.
            // The loop keeps running even if that load failed, and a later success fills order and
            // replaces the error view.
            delay(5_000)
            val current = order.value
            // Stops only once an order is known and terminal. Otherwise the loop ends when the
            // effect is cancelled, because delay is cancellable.
            if (current != null && current.isTerminal) break
            try {
                // Polls go through loadOrder, so a payment detected by polling also triggers the
                // one-time profile refresh.
                loadOrder(orderId, app, order, paidHandled)
            } catch (e: Exception) {
                // Silently ignore poll errors; next tick will retry
            }
        }
    }

    // ── QR fetch (re-runs when orderId or retry counter changes) ─────────────
    LaunchedEffect(orderId, qrRetry.intValue) {
        // Clears the previous error so the placeholder text can show during this attempt.
        qrError.value = ""
        try {
            // The image is fetched separately from the order, so the order details can appear
            // while the QR is still loading or has failed.
            val bytes = Api.qrPngBytes(orderId)
            // decodeByteArray returns null when the bytes are not a decodable image; that case
            // gets its own message instead of throwing.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap != null) {
                qrBitmapState.value = bitmap.asImageBitmap()
            } else {
                qrError.value = "Kode QR tidak dapat dibaca."
            }
        } catch (e: Exception) {
            qrError.value = (e as? Api.ApiException)?.message ?: "Kode QR gagal dimuat."
        }
    }

    // ── Layout ────────────────────────────────────────────────────────────────
    Column(
        Modifier
            .fillMaxSize()
            .background(SelnorioBg),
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
            // Keyed on app, so the same lambda is reused across recompositions until app changes.
            val onBack = remember(app) { { goBack(app) } }
            IconButton(onClick = onBack) { backIconContent() }
            Text(
                "Pembayaran",
                color = SelnorioText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 10.dp),
            )
        }

        when {
            // Also requires order to be null, so once an order is shown, a later load does not
            // blank the screen.
            loading.value && order.value == null -> LoadingBox()

            // The full-screen error appears only when there is no order. With an order present,
            // error is shown inline under the status button.
            error.value.isNotBlank() && order.value == null -> {
                // The retry hands loadPaymentOrder the same loading, error, order and paidHandled
                // states that the initial load uses.
                val onRetry: () -> Unit = remember(scope, orderId, app) {
                    { scope.launch { loadPaymentOrder(loading, error, orderId, app, order, paidHandled) } }
                }
                ErrorState(error.value, onRetry)
            }

            order.value != null -> {
                // The branch condition has just checked for non-null; the value is read once into
                // o so every part of this branch renders the same order.
                val o = order.value!!
                // Keyed on o, so a different order value gives a lambda that copies that order's
                // amount.
                val copyAmountAction = remember(clipboard, o, app) { { copyAmount(clipboard, o, app) } }
                // No keys are needed because qrRetry is the same state object for the whole life
                // of the screen.
                val reloadQrAction = remember { { incrementSnapshot(qrRetry) } }
                // A manual check alongside the automatic poll; it passes error so its outcome can
                // appear in the inline message.
                val checkStatusAction: () -> Unit = remember(scope, orderId, app) { { scope.launch { checkPaymentStatus(orderId, app, order, paidHandled, error) } } }
                // canceling is set before the launch, so the cancel button is disabled and
                // relabelled on the next frame, before any network call.
                val cancelOrderAction: () -> Unit = remember(scope, orderId) {
                    { canceling.value = true; scope.launch { cancelPaymentOrder(orderId, order, error, canceling) } }
                }
                // Both actions switch tabs rather than going back, leaving this payment screen.
                val newOrderAction = remember(app) { { goPaket(app) } }
                val watchAction = remember(app) { { goCatalog(app) } }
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
                        color = SelnorioText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))

                    // NOMINAL UNIK — large, tappable
                    Text(
                        fmtRp(o.amountDue),
                        color = SelnorioAccent,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.clickable(onClick = copyAmountAction),
                    )
                    // The text presents amountDue as priceRp plus uniqueCode; both values come
                    // from the order.
                    Text(
                        "Harga ${fmtRp(o.priceRp)} + kode unik ${o.uniqueCode}",
                        color = SelnorioSecondary,
                        fontSize = 12.5.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Bayar PERSIS sampai 3 digit terakhir lewat QRIS (semua e-wallet / m-banking).",
                        color = SelnorioText,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    // A blank expiresAt hides the validity line instead of formatting an empty
                    // value.
                    if (o.expiresAt.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Berlaku s/d ${fmtDateTimeId(o.expiresAt)}",
                            color = SelnorioSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Uses the same handler as tapping the large amount.
                    GhostButton(
                        text = "Salin Nominal",
                        onClick = copyAmountAction,
                    )

                    Spacer(Modifier.height(18.dp))

                    // ── State-specific content ─────────────────────────────
                    when {
                        // PAID
                        o.isPaid -> {
                            // Paid is tested before expired or cancelled, so it wins if an order
                            // carries more than one of these flags.
                            Text("✅", fontSize = 40.sp)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Pembayaran berhasil! Paket kamu sudah aktif.",
                                color = SelnorioGreen,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            )
                            // A blank activeUntil omits the end-time line.
                            if (o.activeUntil.isNotBlank()) {
                                Text(
                                    "Aktif s/d ${fmtDateTimeId(o.activeUntil)}",
                                    color = SelnorioSecondary,
                                    fontSize = 12.5.sp,
                                )
                            }
                            Spacer(Modifier.height(16.dp))
                            AccentButton(
                                text = "Mulai Menonton",
                                onClick = watchAction,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }

                        // EXPIRED or CANCELLED
                        o.isExpired || o.isCancelled -> {
                            // Only expired orders get the hint to make a new order; cancelled ones
                            // get a plain notice.
                            val msg = if (o.isExpired) "Order ini sudah kedaluwarsa. Buat order baru untuk membeli paket."
                            else "Order ini sudah dibatalkan."
                            Text(
                                msg,
                                color = SelnorioSecondary,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                            )
                            Spacer(Modifier.height(16.dp))
                            // Sends the user to the Paket tab to start a fresh purchase instead of
                            // reusing this order.
                            AccentButton(
                                text = "Buat Order Baru",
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
                                // An existing bitmap is checked before the error, so an image from
                                // an earlier fetch stays on screen even if a newer fetch fails.
                                val bitmap = qrBitmapState.value
                                if (bitmap != null) {
                                    Image(
                                        bitmap = bitmap,
                                        contentDescription = "Kode QR pembayaran",
                                        modifier = Modifier.size(244.dp),
                                    )
                                } else if (qrError.value.isNotBlank()) {
                                    Text(
                                        qrError.value,
                                        color = SelnorioRed,
                                        fontSize = 12.5.sp,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.padding(16.dp),
                                    )
                                } else {
                                    // Shown when there is neither an image nor an error, such as
                                    // before the first fetch completes.
                                    Text(
                                        "Memuat QR…",
                                        color = SelnorioSecondary,
                                        fontSize = 13.sp,
                                    )
                                }
                            }

                            Spacer(Modifier.height(10.dp))
                            // Increments qrRetry; for example, 0 becomes 1, which restarts the QR
                            // effect.
                            GhostButton(
                                text = "Muat Ulang QR",
                                onClick = reloadQrAction,
                            )

                            Spacer(Modifier.height(14.dp))
                            StatusChip(label = "Menunggu pembayaran", color = SelnorioAmber)

                            Spacer(Modifier.height(14.dp))
                            // An extra one-off check; the five-second poll keeps running
                            // regardless.
                            AccentButton(
                                text = "Cek Status",
                                onClick = checkStatusAction,
                                modifier = Modifier.fillMaxWidth(),
                            )

                            // Any message left in error while an order is shown appears here,
                            // below the status button.
                            ErrorText(error.value)

                            Spacer(Modifier.height(10.dp))
                            // Disabled while canceling is true, so repeated taps cannot launch
                            // overlapping cancel requests.
                            GhostButton(
                                text = if (canceling.value) "Membatalkan…" else "Batalkan Order",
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

// The payment screen's helpers: they hold small state readers and
// writers, the order loader, and the click handlers that go back, copy the amount, switch
// tabs, bump a counter and start the background tasks.

private fun readOrder(state: MutableState<Api.Order>): Api.Order = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes go straight to snapshot state, so any composable that reads it recomposes; loadOrder uses
 * this for paidHandled.
 */
fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String?>): String? = state.value

private fun writeText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readCounter(state: MutableIntState): Int = state.intValue

private fun writeCounter(state: MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * Each successful load replaces the whole order, and the screen's branches then follow the new
 * state.
 */
fun writeOrder(state: MutableState<Api.Order?>, order: Api.Order) {
    state.value = order
}

private fun readImage(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

// Loads the order and, the first time it shows up as paid, refreshes the user.
suspend fun loadOrder(
    orderId: Long,
    state: AppState,
    orderRef: MutableState<Api.Order?>,
    paidHandled: MutableState<Boolean>,
) {
    // Exceptions from getOrder propagate to the caller. The initial load shows them, while the
    // poll loop ignores them.
    val order = Api.getOrder(orderId)
    // The order is written before the paid check, so the paid view appears even if refreshMe then
    // throws.
    writeOrder(orderRef, order)
    if (order.isPaid && !readFlag(paidHandled)) {
        // The flag is set before the suspending refreshMe call, so a second load that finishes
        // during the refresh sees it set and does not refresh again. If refreshMe throws, the flag
        // stays set and the refresh is not repeated.
        writeFlag(paidHandled, true)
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
    orderRef: MutableState<Api.Order?>,
    paidHandled: MutableState<Boolean>,
) {
    // Performs the same load as the initial effect, but resets the message to null rather than an
    // empty string and reports e.message unchanged.
    scope.launch {
        writeFlag(loading, true)
        writeText(errorMsg, null)
        try {
            loadOrder(orderId, state, orderRef, paidHandled)
        } catch (e: Exception) {
            writeText(errorMsg, e.message)
        } finally {
            writeFlag(loading, false)
        }
    }
}

/**
 * Copies amountDue.toString(), not the fmtRp text shown on screen, then confirms the copy with a
 * toast.
 */
private fun copyAmount(clipboard: ClipboardManager, current: Api.Order, state: AppState) {
    clipboard.setText(AnnotatedString(current.amountDue.toString()))
    state.toast = "Nominal tersalin"
}

/**
 * Switches tabs instead of pushing a destination, unlike app.open, which the pack screen uses for
 * payment and history.
 */
private fun goCatalog(state: AppState) {
    state.switchTab(Dest.Katalog)
}

private fun goPaket(state: AppState) {
    state.switchTab(Dest.Paket)
}

/**
 * Reads and then writes the counter in one step; each call raises it by exactly one.
 */
private fun incrementSnapshot(snapshot: MutableIntState) {
    writeCounter(snapshot, readCounter(snapshot) + 1)
}

/**
 * Fetches the order once and turns the result into a message. A paid order clears the message and
 * sets a thank-you toast; with no profile loaded, it gives a login hint; otherwise it states the
 * remaining amount. snapshot is incremented on every outcome, and verifying is cleared on every
 * path.
 */
private suspend fun checkPayState(
    orderId: Long,
    state: AppState,
    errorMsg: MutableState<String?>,
    verifying: MutableState<Boolean>,
    snapshot: MutableState<Int>,
) {
    try {
        val latest = Api.getOrder(orderId)
        val amountDue = latest.amountDue.toInt().toString()
        snapshot.value = snapshot.value + 1
        if (latest.isPaid) {
            writeFlag(verifying, false)
            state.toast = "Pembayaran diterima! Terima kasih."
            writeText(errorMsg, null)
        } else if (state.me == null) {
            val msg = "Nominal belum cair. Jika sudah bayar, login lalu balik ke tab Pembayaran untuk tombol cek status."
            writeText(errorMsg, msg)
            writeFlag(verifying, false)
        } else {
            val snapStr = "Belum terdata. Sisa tagihan: Rp$amountDue. Pastikan transfer tepat sampai 3 digit terakhir."
            writeText(errorMsg, snapStr)
            writeFlag(verifying, false)
        }
    } catch (e: Exception) {
        val longErr = e.message ?: "Gagal cek status. Coba lagi sebentar."
        writeText(errorMsg, longErr)
        snapshot.value = snapshot.value + 1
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
    // Runs checkPayState in the given scope; the caller's states receive its outcome.
    scope.launch {
        checkPayState(orderId, state, errMsg, refreshing, snapshot)
    }
}

// Marks the check as running before the coroutine starts; the coroutine clears it again.
private fun startStatusCheck(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    orderId: Long,
    orderRef: MutableState<Api.Order?>,
    message: MutableState<String?>,
) {
    writeFlag(checking, true)
    scope.launch {
        try {
            // Unlike loadOrder, this path writes the order without checking whether it is paid, so
            // it never calls refreshMe.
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

/**
 * Loads the user's orders once and shows, in priority order, a loading box, an error with retry,
 * an empty message, or a lazy list of OrderRow items.
 */
@Composable
fun HistoryScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    val orders = remember { mutableStateOf<List<Api.Order>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error   = remember { mutableStateOf("") }

    // Keyed on Unit, so the list is fetched once each time the screen enters composition.
    LaunchedEffect(Unit) {
        loading.value = true; error.value = ""
        try { orders.value = Api.listOrders() }
        catch (e: Exception) { error.value = (e as? Api.ApiException)?.message ?: "Gagal memuat riwayat." }
        finally { loading.value = false }
    }

    Column(Modifier.fillMaxSize().background(SelnorioBg)) {
        Row(Modifier.fillMaxWidth().padding(8.dp)) {
            IconButton(onClick = { app.back() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali", tint = SelnorioText)
            }
            Text("Riwayat Pembelian", color = SelnorioText, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 10.dp))
        }

        when {
            // Loading is checked before error, so nothing else shows while it is true.
            loading.value -> LoadingBox()
            error.value.isNotBlank() -> ErrorState(error.value) { scope.launch { loadHistoryOrders(loading, error, orders) } }
            // An empty list after a successful load gets a friendly empty state instead of a blank
            // list.
            orders.value.isEmpty() -> EmptyState("Belum ada pembelian. Riwayat order kamu akan muncul di sini.")
            else -> LazyColumn(
                Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The list is read once so that the item count, the key lookup and the content all
                // use the same orders.
                val list = orders.value
                val content = OrderItemContent(list, app)
                items(list.size, key = ItemKeyLookup({ (it as Api.Order).id }, list), contentType = ItemContentTypeLookup(DefaultItemKey, list)) { content(this, it) }
            }
        }
    }
}

/**
 * One tappable summary row. The caller's onClick decides what a tap does; the row only hints at it
 * for open orders.
 */
@Composable
fun OrderRow(order: Api.Order, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().background(SelnorioCard, RoundedCornerShape(12.dp)).clickable { onClick() }
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (order.pack == "premium") "Paket Premium" else "Paket Harian",
                    color = SelnorioText, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                )
                // The first match wins, in the order paid, expired, cancelled, otherwise waiting;
                // for example, an unpaid order with isExpired true shows "Kedaluwarsa".
                val (label, color) = when {
                    order.isPaid -> "Lunas" to SelnorioGreen
                    order.isExpired -> "Kedaluwarsa" to SelnorioSecondary
                    order.isCancelled -> "Dibatalkan" to SelnorioRed
                    else -> "Menunggu" to SelnorioAmber
                }
                StatusChip(label, color)
            }
            Spacer(Modifier.height(6.dp))
            // Shows the amount to pay, not the base price, next to the creation time.
            Text("${fmtRp(order.amountDue)} • ${fmtDateTimeId(order.createdAt)}", color = SelnorioSecondary, fontSize = 12.5.sp)
            if (order.isPaid && order.activeUntil.isNotBlank()) {
                Text("Aktif s/d ${fmtDateTimeId(order.activeUntil)}", color = SelnorioSecondary, fontSize = 12.5.sp)
            }
            // The continue-payment hint appears only for orders that are neither paid nor
            // terminal.
            if (!order.isPaid && !order.isTerminal) {
                Spacer(Modifier.height(8.dp))
                Text("Ketuk untuk melanjutkan pembayaran", color = SelnorioAccent, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
