package id.selnorio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.selnorio.app.util.fmtRp
import org.json.JSONObject

// Card for one package: title, price, period, the feature checklist and the order button.
@Composable
private fun PackageCard(
    pkg: JSONObject,
    isLoading: Boolean,
    onBeli: (JSONObject) -> Unit,
) {
    val name = pkg.optString("name", "Paket")
    // A missing price shows as fmtRp(0), not as an error.
    val price = pkg.optLong("price", 0L)
    val period = pkg.optString("period", "bulan")

    // With no "features" array the list stays empty and no checklist rows are drawn.
    val feats = pkg.optJSONArray("features")
    val featureList = mutableListOf<Pair<String, Boolean>>()
    if (feats != null) {
        for (i in 0 until feats.length()) {
            // Entries that are not JSON objects are skipped, so the checklist can be shorter than
            // the array.
            val f = feats.optJSONObject(i) ?: continue
            // An entry without "ok" counts as included, and one without "text" still gets a row
            // with an empty label.
            featureList.add(f.optString("text", "") to f.optBoolean("ok", true))
        }
    }

    // The whole package object goes to onBeli, not just its name or price.
    val onClick = { onBeli(pkg) }
    // The button is disabled while an order is loading, so repeated taps cannot call onBeli again
    // until isLoading turns false.
    val enabled = !isLoading

    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Name + period row
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the name take the free width, which pushes the period to the
                // right edge.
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

            AccentButton(
                text = if (isLoading) "Membuat Order…" else "Beli $name",
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
            )
        }
    }
}
