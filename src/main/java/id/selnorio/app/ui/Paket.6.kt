package id.selnorio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.selnorio.app.net.Api
import id.selnorio.app.state.AppState

@Composable
fun HistoryScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    val orders = remember { mutableStateOf<List<Api.Order>>(emptyList()) }
    // Starts true so the first frame shows LoadingBox instead of the empty state before the effect
    // runs.
    val loading = remember { mutableStateOf(true) }
    val error   = remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        loading.value = true; error.value = ""
        // Only ApiException messages reach the user; any other exception shows the generic text.
        try { orders.value = Api.listOrders() }
        catch (e: Exception) { error.value = (e as? Api.ApiException)?.message ?: "Gagal memuat riwayat." }
        finally { loading.value = false }
    }

    Column(Modifier.fillMaxSize().background(selnorioBg)) {
        Row(Modifier.fillMaxWidth().padding(8.dp)) {
            IconButton(onClick = { app.back() }) {
                Icon(androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali", tint = selnorioText)
            }
            Text("Riwayat Pembelian", color = selnorioText, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.padding(top = 10.dp))
        }

        when {
            // Order matters: loading wins over error, and error wins over empty, so a failed fetch
            // never shows the "no purchases" message.
            loading.value -> LoadingBox()
            error.value.isNotBlank() -> ErrorState(error.value) { retryLoad(scope, loading, error, orders) }
            orders.value.isEmpty() -> EmptyState("Belum ada pembelian. Riwayat order kamu akan muncul di sini.")
            else -> LazyColumn(
                Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) { buildOrderList(orders, app, this) }
        }
    }
}
