/*
 * Fetches an order's QR code PNG bytes on the IO dispatcher, with a bearer header only when a
 * token is set. Failures surface as Api.ApiException.
 */
package id.selnorio.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun Api.qrPngBytes(orderId: Long): ByteArray = withContext(Dispatchers.IO) {
    val builder = Request.Builder().url(orderQrUrl(orderId))
    if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
    val response = try {
        client.newCall(builder.build()).execute()
    } catch (e: Exception) {
        throw Api.ApiException(
            0, "network",
            "Tidak dapat memuat kode QR. Periksa koneksi internet Anda."
        )
    }
    // Closed by hand because nothing wraps the response in use. On success, bytes() reads the body
    // and closes it.
    if (!response.isSuccessful) {
        response.close()
        throw Api.ApiException(
            response.code, "http_${response.code}",
            "Kode QR gagal dimuat (${response.code})."
        )
    }
    response.body?.bytes()
        ?: throw Api.ApiException(0, "empty", "Kode QR kosong dari server.")
}
