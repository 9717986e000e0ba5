/*
 * Shared Compose building blocks keep every screen's states and controls in one style: full-area
 * loading, error and empty views, an inline error line, filled and outlined buttons, a tinted chip
 * and a card container. All of them take their colours from the Selnorio palette values, so a
 * palette change restyles every screen at once. ErrorState takes its button label from
 * retryButtonContent, the RowScope slot declared with the other shared slots. Callers only pass
 * text, callbacks and optional modifiers; none of these hold state of their own.
 */
package id.selnorio.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Spinner di tengah, mengisi ruang yang ada. */
@Composable
fun LoadingBox() {
    // fillMaxSize takes all the space the parent gives, so the spinner sits in the middle of the
    // whole screen body rather than at its top edge.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = SelnorioAccent)
    }
}

/** Pesan gagal + tombol "Coba Lagi". */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = SelnorioText, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // retryButtonContent fixes both the label and the accent colour, so every error view shows
        // the same "Coba Lagi" text; only the onRetry action differs between callers.
        TextButton(onClick = onRetry, content = retryButtonContent)
    }
}

/** Pesan kosong yang redup, di tengah. */
@Composable
fun EmptyState(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        // SelnorioSecondary dims this text next to ErrorState's SelnorioText, so an empty list
        // reads as calm and a failure does not.
        Text(text, color = SelnorioSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** Error sebaris; tidak tampil apa pun bila kosong. */
@Composable
fun ErrorText(text: String?) {
    // isNullOrBlank covers null, "" and whitespace-only input, so passing " " emits no node and
    // takes up no space; inside the check, text is smart-cast to non-null.
    if (!text.isNullOrBlank()) Text(text, color = SelnorioRed, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
}

/**
 * Primary filled action: black content on the accent colour. When disabled it switches to the
 * border colour with secondary text, so a disabled button can't pass for an active one. The 10dp
 * corners match GhostButton, so the two line up when placed side by side.
 */
@Composable
fun AccentButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(
        onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = SelnorioAccent, contentColor = Color.Black,
            disabledContainerColor = SelnorioBorder, disabledContentColor = SelnorioSecondary,
        ),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/**
 * Secondary outlined action. The 1dp SelnorioBorder outline stays the same when disabled; only the
 * text colour changes to SelnorioSecondary.
 */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(
        onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, SelnorioBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = SelnorioText, disabledContentColor = SelnorioSecondary),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/** Label kecil membulat dalam warna yang diberikan. */
@Composable
fun StatusChip(label: String, color: Color) {
    // Modifier order matters here. clip comes before background, so the fill takes the pill shape
    // made by 50 percent corners. padding comes after background, so the space falls inside the
    // tint. The fill is the label colour at 15% alpha, so one colour argument drives both text and
    // background.
    Text(
        label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.15f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Wadah kartu: isi bertumpuk seperti Column. */
@Composable
fun SelnorioCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier is applied first, so any padding the caller gives sits outside the
    // card. The card's own 16dp padding comes after background, so it lies inside the filled area.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SelnorioCard).padding(16.dp),
        content = content,
    )
}
