package id.selnorio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest
import id.selnorio.app.util.fmtDateTimeId
import id.selnorio.app.util.fmtSisa

/** Kartu status langganan (paket premium/harian terpisah). */
@Composable
fun MyStatusCard(state: AppState) {
    SelnorioCard {
        Column {
            Text("Status Saya", color = selnorioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            val me = state.me
            // The status rows need both a logged-in state and a loaded user. If the session exists
            // but me is still null, the signed-out prompt is shown.
            if (state.isLoggedIn() && me != null) {
                val store = state.sessionStore
                // Premium and harian are read separately, so one tier can be active while the
                // other has ended. Both rows use the same store.effectiveNowMs() reference.
                TierStatusRow("Premium", store.premiumExpiryMs(), store.effectiveNowMs())
                Spacer(Modifier.height(6.dp))
                TierStatusRow("Harian", store.harianExpiryMs(), store.effectiveNowMs())
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The chips follow the user's canStream and canDownload flags, not the expiry
                    // rows, so they can disagree with them.
                    StatusChip(if (me.canStream) "Streaming aktif" else "Streaming nonaktif", if (me.canStream) selnorioGreen else selnorioSecondary)
                    StatusChip(if (me.canDownload) "Download aktif" else "Download nonaktif", if (me.canDownload) selnorioGreen else selnorioSecondary)
                }
                // Only guests see this warning.
                if (me.isGuest) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Kamu masuk sebagai tamu. Amankan akunmu dengan email + password di tab Akun agar aksesmu tidak hilang.",
                        color = selnorioAmber, fontSize = 12.5.sp
                    )
                }
            } else {
                Text(
                    "Kamu belum masuk. Membeli paket bisa langsung tanpa daftar — atau masuk bila sudah punya akun.",
                    color = selnorioSecondary, fontSize = 13.sp
                )
                Spacer(Modifier.height(10.dp))
                AccentButton("Masuk / Daftar", { state.switchTab(Dest.Akun) }, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun TierStatusRow(name: String, expiryMs: Long?, now: Long) {
    when {
        expiryMs == null -> Text("$name: Tidak ada paket aktif", color = selnorioSecondary, fontSize = 13.5.sp)
        // The remaining time is only computed here, so fmtSisa always receives a positive
        // duration.
        expiryMs > now -> Column {
            Text("$name aktif s/d ${fmtDateTimeId(expiryMs)}", color = selnorioText, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            Text("Sisa waktu: ${fmtSisa(expiryMs - now)}", color = selnorioSecondary, fontSize = 12.sp)
        }
        else -> Text("$name: berakhir ${fmtDateTimeId(expiryMs)}", color = selnorioSecondary, fontSize = 13.5.sp)
    }
}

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
        Text(title, color = selnorioText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("$durationLabel · ${formatRupiah(priceRp)}", color = selnorioAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Person, null, tint = selnorioGreen, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Fitur:", color = selnorioText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        // Unchecked features are still listed, with an empty circle and a muted tint.
        features.forEach { (label, checked) ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 8.dp)) {
                Icon(if (checked) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    null, tint = if (checked) selnorioGreen else selnorioSecondary, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(10.dp))
                Text(label, color = selnorioText, fontSize = 13.5.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The button stays disabled while a purchase is running or when buyEnabled is false, which
        // blocks a second tap from starting another purchase.
        AccentButton(
            "Beli $title",
            onBuy,
            Modifier.fillMaxWidth().height(48.dp),
            enabled = !buying && buyEnabled,
        )
    }
}
