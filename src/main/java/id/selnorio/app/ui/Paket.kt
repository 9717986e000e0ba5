package id.selnorio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest

import kotlinx.coroutines.launch

/**
 * Prices in rupiah are for display only. buy sends just the pack id.
 */
const val HARIAN_PRICE_RP = 5_000L
const val PREMIUM_PRICE_RP = 35_000L

/**
 * paket screen: my-status card, harian + premium package cards, and the link to
 * the purchase-history screen.
 */
@Composable
fun PaketScreen(app: AppState) {
    val scope = rememberCoroutineScope()

    // Null means idle. The value also marks which card is selected.
    val buying = remember { mutableStateOf<String?>(null) }        // pack id in flight
    val buyError = remember { mutableStateOf("") }

    // creates an order for the pack and opens its payment screen
    fun buy(pack: String) {
        // Set before launching, so both cards disable on the same recomposition and a second order
        // can't start while this one runs.
        buying.value = pack
        // Clears the last failure so it isn't shown beside a new attempt.
        buyError.value = ""
        scope.launch {
            try {
                val order = app.purchase(pack)
                app.open(Dest.Payment(order.id))
            } catch (e: Api.ApiException) {
                // An expired session shows a toast and switches to the Akun tab instead of the
                // inline error.
                if (e.httpCode == 401) {
                    app.setToast("Sesi berakhir. Masuk lagi untuk membeli paket.")
                    app.switchTab(Dest.Akun)
                } else buyError.value = e.message
            } catch (e: Exception) {
                // Any other failure, such as a network error, gets a fixed message and the
                // exception text is not shown.
                buyError.value = "Gagal membuat order. Periksa koneksi lalu coba lagi."
            } finally {
                // Runs after success, error or cancellation, so both package cards are enabled
                // again. Without it, a failed order would leave them disabled.
                buying.value = null
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(selnorioBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Paket", color = selnorioText, fontSize = 20.sp, fontWeight = FontWeight.Bold)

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

/** "my status" card for the current account. */
@Composable
fun MyStatusCard(app: AppState) {
    SelnorioCard { myStatusCardContent(app) }
}
