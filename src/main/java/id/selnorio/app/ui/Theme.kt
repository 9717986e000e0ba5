/*
 * Defines a fixed dark palette, maps most of it into a Material 3 dark colour scheme that
 * SelnorioTheme applies, and draws the app's logo row. SelnorioLogo reads the palette constants
 * directly rather than through MaterialTheme, so its colours stay the same even outside
 * SelnorioTheme. Every logo size is derived from the single textSize parameter.
 */
package id.selnorio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value is ARGB with a full-alpha 0xFF prefix; the constants are public so composables can
 * use them without a MaterialTheme lookup.
 */
val SelnorioBg       = Color(0xFF0F0F0F)
val SelnorioSurface  = Color(0xFF181818)
val SelnorioCard     = Color(0xFF222222)
val SelnorioAccent   = Color(0xFFFF9900)
val SelnorioAccentHover = Color(0xFFFFAD33)
val SelnorioText     = Color(0xFFFFFFFF)
val SelnorioSecondary= Color(0xFFAAAAAA)
val SelnorioBorder   = Color(0xFF333333)

/**
 * Only SelnorioRed is mapped into the scheme, as error. Green and amber are read directly.
 */
val SelnorioGreen    = Color(0xFF4CAF50)
val SelnorioRed      = Color(0xFFE53935)
val SelnorioAmber    = Color(0xFFFFC107)

/**
 * SelnorioTheme only ever applies this dark scheme, whatever the system setting.
 */
private val SelnorioScheme = darkColorScheme(
    primary = SelnorioAccent, onPrimary = Color.Black,
    secondary = SelnorioAccentHover, onSecondary = Color.Black,
    background = SelnorioBg, onBackground = SelnorioText,
    surface = SelnorioSurface, onSurface = SelnorioText,
    surfaceVariant = SelnorioCard, onSurfaceVariant = SelnorioSecondary,
    error = SelnorioRed, onError = Color.White,
    outline = SelnorioBorder, outlineVariant = SelnorioBorder,
)

@Composable
fun SelnorioTheme(content: @Composable () -> Unit) {
    // Composables inside content that read MaterialTheme.colorScheme get SelnorioScheme;
    // typography and shapes are not passed, so they keep Material defaults.
    MaterialTheme(colorScheme = SelnorioScheme, content = content)
}

@Composable
fun SelnorioLogo(modifier: Modifier = Modifier, textSize: Int = 22) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Play icon in orange square
        Box(
            modifier = Modifier.size((textSize + 8).dp).clip(RoundedCornerShape(7.dp))
                .background(SelnorioAccent),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description leaves the icon unlabelled for accessibility services.
            Icon(Icons.Filled.PlayArrow, null,
                modifier = Modifier.size(textSize.dp),
                tint = Color.White)
        }
        Spacer(Modifier.width(8.dp))
        Text(
            "SELNORIO",
            color = SelnorioText,
            fontSize = textSize.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.sp,
        )
        // tiny orange dot after
        Box(modifier = Modifier.padding(start = 3.dp, top = (textSize/2).dp).size(6.dp)
            .clip(RoundedCornerShape(50)).background(SelnorioAccent))
    }
}
