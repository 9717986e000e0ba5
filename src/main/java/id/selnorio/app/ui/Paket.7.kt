package id.selnorio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.selnorio.app.net.Api
import id.selnorio.app.util.fmtDateTimeId
import id.selnorio.app.util.fmtRp

@Composable
fun OrderRow(order: Api.Order, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().background(selnorioCard, RoundedCornerShape(12.dp)).clickable { onClick() }
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Any pack value other than "premium", including blank or unknown ones, is
                // labelled as the daily package.
                Text(
                    if (order.pack == "premium") "Paket Premium" else "Paket Harian",
                    color = selnorioText, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                )
                // Checks run in order and the first match wins, so an order reporting both paid
                // and expired shows as paid. Anything unmatched falls back to the pending label.
                val (label, color) = when {
                    order.isPaid() -> "Lunas" to selnorioGreen
                    order.isExpired() -> "Kedaluwarsa" to selnorioSecondary
                    order.isCancelled() -> "Dibatalkan" to selnorioRed
                    else -> "Menunggu" to selnorioAmber
                }
                StatusChip(label, color)
            }
            Spacer(Modifier.height(6.dp))
            Text("${fmtRp(order.amountDue)} • ${fmtDateTimeId(order.createdAt)}", color = selnorioSecondary, fontSize = 12.5.sp)
            // A paid order with a blank activeUntil gets no expiry line rather than a formatted
            // empty date.
            if (order.isPaid() && order.activeUntil.isNotBlank()) {
                Text("Aktif s/d ${fmtDateTimeId(order.activeUntil)}", color = selnorioSecondary, fontSize = 12.5.sp)
            }
            // The resume hint shows only when the order is neither paid nor terminal, even though
            // the whole card stays clickable for every status.
            if (!order.isPaid() && !order.isTerminal()) {
                Spacer(Modifier.height(8.dp))
                Text("Ketuk untuk melanjutkan pembayaran", color = selnorioAccent, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
