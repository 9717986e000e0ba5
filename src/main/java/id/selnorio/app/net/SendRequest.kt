package id.selnorio.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun Api.request(
    path: String,
    auth: Boolean,
    body: JSONObject?,
    method: String,
): JSONObject = withContext(Dispatchers.IO) {
    val builder = Request.Builder().url(BASE + path)
    // The token is attached only when auth is requested and a non-blank token exists. Otherwise
    // the request goes out unauthenticated.
    if (auth && !token.isNullOrBlank()) {
        builder.header("Authorization", "Bearer $token")
    }
    builder.header("Accept", "application/json")
    // A null body stays null. GET and DELETE never send a body.
    val requestBody = body?.toString()?.toRequestBody(jsonType)
    when (method) {
        "GET" -> builder.get()
        // OkHttp requires a non-null body for the mutation methods below, so
        // send an empty JSON object when no body was supplied.
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(jsonType))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(jsonType))
        "DELETE" -> builder.delete()
        else -> builder.method(method, requestBody)
    }
    // Status handling and error mapping happen in execute.
    execute(builder.build())
}
