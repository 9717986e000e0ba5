/*
 * Defines two reusable composable lambdas for slot parameters: a back arrow tinted white, and a
 * bold retry label. The label is typed for a RowScope receiver.
 */
package id.selnorio.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Tinted white rather than SelnorioText, the colour the other back arrows here use.
 */
internal val whiteBackIconContent: @Composable () -> Unit = { Icon(Icons.Filled.ArrowBack, contentDescription = "Kembali", tint = Color.White) }

/**
 * The RowScope receiver lets this lambda go straight into content slots of that type, such as a
 * button's, without wrapping it in another lambda.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Coba Lagi", color = SelnorioAccent, fontWeight = FontWeight.Bold) }
