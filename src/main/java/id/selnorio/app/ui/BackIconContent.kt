package id.selnorio.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Screen readers announce contentDescription; the SelnorioText tint matches the arrow to surrounding
 * text.
 */
internal val backIconContent: @Composable () -> Unit = { Icon(Icons.Filled.ArrowBack, contentDescription = "Kembali", tint = SelnorioText) }
