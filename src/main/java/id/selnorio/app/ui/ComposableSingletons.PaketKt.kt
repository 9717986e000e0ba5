package id.selnorio.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Screen readers announce contentDescription; the selnorioText tint matches the arrow to surrounding
 * text.
 */
internal val `lambda$-287264806`: @Composable () -> Unit = { Icon(Icons.Filled.ArrowBack, contentDescription = "Kembali", tint = selnorioText) }

internal val `lambda$-1258099720`: @Composable () -> Unit = { Icon(Icons.Filled.ArrowBack, contentDescription = "Kembali", tint = selnorioText) }
