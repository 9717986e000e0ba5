/*
 * Runs a built OkHttp request on the IO dispatcher and returns the reply as a JSONObject. A call
 * that cannot be made becomes ApiException code 0 "network". A non-success reply becomes an
 * ApiException with the HTTP code.
 */
package id.selnorio.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun Api.execute(built: Request): JSONObject = withContext(Dispatchers.IO) {
    val response = try {
        client.newCall(built).execute()
    } catch (e: Exception) {
        throw Api.ApiException(
            0, "network",
            "Tidak dapat terhubung ke server. Periksa koneksi internet Anda."
        )
    }
    response.use {
        val body = it.body?.string() ?: ""
        if (it.isSuccessful) {
            // A blank success body yields an empty object instead of reaching parseRoot.
            if (body.isBlank()) JSONObject() else parseRoot(body)
        } else {
            var error = "http_${it.code}"
            var message = "Server menjawab dengan kode ${it.code}."
            // A body that is not a JSON object keeps the defaults, so a 502 HTML page gives error
            // http_502.
            try {
                val json = JSONObject(body)
                error = json.optString("error", error)
                message = json.optString("message", message)
            } catch (_: Exception) {
                // keep defaults
            }
            throw Api.ApiException(it.code, error, message)
        }
    }
}
