/*
 * Wraps a JSON-over-HTTP backend in suspend functions that return immutable Kotlin models. Each
 * endpoint function builds a path and an optional JSON body and hands them to request, which adds
 * headers and passes the call to execute on the IO dispatcher. execute turns any non-2xx status
 * into ApiException and otherwise returns a JSONObject from parseRoot. The parse helpers read each
 * field by trying several key names in order and fall back to empty strings, zero or false, so
 * absent fields never throw. token is shared mutable state that Api reads but never assigns, so
 * callers must set it before authenticated calls will carry a bearer header.
 */
package id.selnorio.app.net

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Typed HTTP client over the backend. Every call funnels through one of the
 * typed functions below so the rest of the Android layer never touches a raw
 * response object.
 */
object Api {
    /**
     * Server host (no trailing slash, no /api). All API paths live under [BASE]. The system property
     * selnorio.host overrides it, so runs and tests can point at a local stand-in.
     */
    val HOST = System.getProperty("selnorio.host") ?: "https://backend.example"
    /**
     * Every request path is appended to this, so a path such as /videos resolves to HOST followed
     * by /api/videos.
     */
    val BASE = "$HOST/api"

    /** @Volatile for thread safety across the IO-dispatched suspend functions. */
    @Volatile var token: String? = null

    /** One OkHttp client shared across every Api call. */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // ── Response models ───────────────────────────────────────────────────────────

    data class User(
        val id: Long,
        val email: String,
        val username: String,
        val harianUntil: String,
        val premiumUntil: String,
        val canStream: Boolean,
        val canDownload: Boolean,
        /** True for guest accounts. */
        val isGuest: Boolean = false,
    )

    data class Category(
        val id: Long,
        val name: String,
        val slug: String,
        val videoCount: Int,
    )

    data class Video(
        val id: Long,
        val title: String,
        val description: String,
        val categoryId: Long,
        val categoryName: String,
        val categorySlug: String,
        val thumbUrl: String,
        val sizeBytes: Long,
        val durationSec: Long,
        val createdAt: String,
    )

    /**
     * total, page and pages come from the response when positive; otherwise videos fills them in
     * from the list size and the requested page.
     */
    data class VideosPage(
        val videos: List<Video>,
        val total: Int,
        val page: Int,
        val pages: Int,
    )

    data class AuthResult(val token: String, val user: User)

    /**
     * serverNowRaw is the server_now value as unparsed text; it is null when the key is missing or
     * holds JSON null.
     */
    data class MeResult(val user: User, val serverNowRaw: String?)

    data class Order(
        val id: Long,
        val pack: String,
        val priceRp: Long,
        val uniqueCode: String,
        val amountDue: Long,
        val status: String,
        val qrPayload: String,
        val createdAt: String,
        val expiresAt: String,
        val paidAt: String,
        val activeFrom: String,
        val activeUntil: String,
    ) {
        // The status match ignores case. Any non-blank paidAt also counts, so an order with status
        // "pending" and a paid_at value reads as paid.
        val isPaid: Boolean
            get() = status.lowercase() in setOf("paid", "active", "success", "settled", "lunas") ||
                paidAt.isNotBlank()

        val isExpired: Boolean
            get() = status.lowercase() in setOf("expired", "expire", "timeout")

        val isCancelled: Boolean
            get() = status.lowercase() in setOf("cancelled", "canceled", "cancel")

        // True once any of the three status checks matches. parseOrder turns a missing status into
        // "pending", which matches none of them unless paidAt is set.
        val isTerminal: Boolean get() = isPaid || isExpired || isCancelled
    }

    data class GuestOrderResult(val auth: AuthResult, val order: Order)

    /** Non-2xx response from the backend. Carries the error code/message when the body is JSON. */
    class ApiException(
        val httpCode: Int,
        val serverError: String,
        override val message: String,
    ) : Exception(message)

    // ── Internals ─────────────────────────────────────────────────────────────────

    private fun JSONObject.str(vararg keys: String): String {
        /**
         * Returns the first key whose value is present and not JSON null, converted with toString.
         * A numeric 5 becomes "5", and a blank string still wins over later keys. Returns "" when
         * no key matches.
         */
        for (k in keys) {
            val v = opt(k)
            if (v != null && v != JSONObject.NULL) return v.toString()
        }
        return ""
    }

    /** First present, non-blank string value for any of [keys], or null. Used for nullable media URLs. */
    private fun JSONObject.strOrNull(vararg keys: String): String? {
        for (k in keys) {
            // Unlike str, this trims each value and skips blank ones before trying the next key.
            // With thumb_url set to "  " and thumbnail_url set to "/t.jpg", the result is
            // "/t.jpg".
            if (has(k) && !isNull(k)) opt(k)?.toString()?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    /**
     * The first present, non-null key decides the result even when it can't be parsed. A Number is
     * truncated, so 12.9 gives 12. A string such as "42" goes through toLongOrNull, and anything
     * else falls back to optLong with 0 as the default.
     */
    private fun JSONObject.lng(vararg keys: String): Long {
        for (k in keys) {
            if (has(k) && !isNull(k)) {
                val v = opt(k)
                return when (v) {
                    is Number -> v.toLong()
                    else -> optString(k, "").toLongOrNull() ?: optLong(k, 0L)
                }
            }
        }
        return 0L
    }

    /**
     * Narrows the Long with toInt, so values outside Int range wrap rather than clamp.
     */
    private fun JSONObject.int(vararg keys: String): Int = lng(*keys).toInt()

    /**
     * The first present, non-null key decides. optBoolean accepts a boolean or the text
     * "true"/"false", and any other value yields false.
     */
    private fun JSONObject.boolean(vararg keys: String): Boolean {
        for (k in keys) {
            if (has(k) && !isNull(k)) return optBoolean(k, false)
        }
        return false
    }

    /**
     * Skips keys whose value is not a JSON object and returns the first nested object it finds, or
     * null.
     */
    private fun JSONObject.obj(vararg keys: String): JSONObject? {
        for (k in keys) optJSONObject(k)?.let { return it }
        return null
    }

    /**
     * Falls back to an empty array, so a response with none of the keys gives an empty list
     * instead of an error.
     */
    private fun extractArray(root: JSONObject, vararg keys: String): JSONArray {
        for (k in keys) root.optJSONArray(k)?.let { return it }
        return JSONArray()
    }

    /** Parse a top-level JSON body: either an object `{...}` or an array `[...]`. */
    internal fun parseRoot(text: String): JSONObject {
        val trimmed = text.trim()
        return when {
            // A top-level array is wrapped under "_array", which is why every list parser includes
            // "_array" among its keys. Empty or non-JSON text gives an empty object. Malformed
            // JSON throws here, and execute catches that.
            trimmed.startsWith("[") -> JSONObject().apply { put("_array", JSONArray(trimmed)) }
            trimmed.startsWith("{") -> JSONObject(trimmed)
            else -> JSONObject()
        }
    }

    /**
     * Build one JSON request and hand it to [execute]. Sends the bearer token
     * when present and [auth] is set.
     */
    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        // path must start with "/" and may already carry a query string, as in videos.
        val builder = Request.Builder().url("$BASE$path")
        // The bearer header is added only when auth is true and a token is set. Public endpoints
        // pass auth = false so no token is sent.
        val headers = when {
            auth && token != null -> mapOf("Accept" to "application/json", "Authorization" to "Bearer ${token.orEmpty()}")
            else -> mapOf("Accept" to "application/json")
        }
        headers.forEach { (k, v) -> builder.header(k, v) }
        // OkHttp rejects POST, PUT and PATCH without a body, so a bodiless call of those methods
        // gets "{}" with no media type. GET and other methods get no body.
        val requestBody = body?.toString()?.toRequestBody(jsonType) ?: when (method) {
            "POST", "PUT", "PATCH" -> "{}".toRequestBody(null)
            else -> null
        }
        builder.method(method, requestBody)
        execute(builder.build())
    }

    /**
     * Execute a built request and parse its body. Returns the parsed root object;
     * throws [ApiException] on any non-2xx response with the code/message pulled
     * from the error body.
     */
    internal suspend fun execute(built: Request): JSONObject = withContext(Dispatchers.IO) {
        // use closes the response after the body is read. The blocking execute runs on the IO
        // dispatcher.
        client.newCall(built).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // If the body can't be parsed, an error response still becomes an ApiException
            // carrying the raw text. A 2xx response then parses to an empty object, and every
            // field falls back to its default.
            val parsed = try { parseRoot(text) } catch (_: Exception) { JSONObject() }
            if (res.code !in 200..299) {
                // A 401 with {"error":"unauthorized","message":"Login required"} yields
                // serverError "unauthorized" and message "Login required".
                val serverError = parsed.str("error", "code")
                val msg = parsed.str("message", "error_description")
                    .ifBlank { if (text.length in 1..200) text else "HTTP ${res.code}" }
                throw ApiException(res.code, serverError, msg)
            }
            parsed
        }
    }

    /**
     * Form encoding in UTF-8, so a space becomes "+" and "&" becomes "%26".
     */
    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    /** Absolute URL for a media path. Resolves relative paths against [HOST]. */
    fun mediaUrl(path: String?): String? {
        val p = path?.trim().orEmpty()
        if (p.isBlank()) return null
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        return if (p.startsWith("/")) "$HOST$p" else "$HOST/$p"
    }

    /**
     * These only build strings. Of the three, only orderQrUrl is fetched here, by qrPngBytes.
     */
    fun streamUrl(videoId: Long): String = "$BASE/videos/$videoId/stream"
    fun downloadUrl(videoId: Long): String = "$BASE/videos/$videoId/download"
    fun orderQrUrl(orderId: Long): String = "$BASE/orders/$orderId/qr.png"

    // ── Categories ────────────────────────────────────────────────────────────────

    suspend fun categories(): List<Category> {
        // Sent without a token. The list may sit under any of the listed keys or be the bare
        // top-level array.
        val root = request("GET", "/categories", auth = false)
        val arr = extractArray(root, "categories", "_array", "data", "items")
        // mapNotNull drops array elements that are not JSON objects.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseCategory) }
    }

    private fun parseCategory(j: JSONObject): Category = Category(
        id = j.lng("id", "category_id"),
        name = j.str("name", "title"),
        slug = j.str("slug"),
        videoCount = j.int("video_count", "count"),
    )

    // ── Videos ────────────────────────────────────────────────────────────────────

    suspend fun videos(
        q: String = "",
        category: String = "",
        page: Int = 1,
        sort: String = "",
    ): VideosPage {
        // page is always sent, while blank filters are left out. With q "a b", the path becomes
        // /videos?page=1&q=a+b.
        val sb = StringBuilder("/videos?page=$page")
        if (q.isNotBlank()) sb.append("&q=").append(enc(q))
        if (category.isNotBlank()) sb.append("&category=").append(enc(category))
        if (sort.isNotBlank()) sb.append("&sort=").append(enc(sort))
        val root = request("GET", sb.toString(), auth = false)
        val arr = extractArray(root, "videos", "_array", "data", "items")
        val videos = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseVideo) }
        // Without a positive pages field, pages equals the requested page: requesting page 3 gives
        // pages = 3, so it looks like the last page.
        return VideosPage(
            videos = videos,
            total = root.int("total").takeIf { it > 0 } ?: videos.size,
            page = root.int("page").takeIf { it > 0 } ?: page,
            pages = root.int("pages", "total_pages").takeIf { it > 0 } ?: page,
        )
    }

    suspend fun video(videoId: Long): Video {
        val root = request("GET", "/videos/$videoId", auth = false)
        // Accepts both {"video":{...}} and a flat video object.
        val j = root.obj("video") ?: root
        return parseVideo(j)
    }

    private fun parseVideo(j: JSONObject): Video = Video(
        id = j.lng("id", "video_id"),
        title = j.str("title", "name"),
        description = j.str("description", "desc"),
        categoryId = j.lng("category_id"),
        categoryName = j.str("category_name"),
        categorySlug = j.str("category_slug"),
        thumbUrl = mediaUrl(j.strOrNull("thumb_url", "thumbnail_url", "thumb")).orEmpty(),
        sizeBytes = j.lng("size_bytes", "size"),
        durationSec = j.lng("duration_sec", "duration"),
        createdAt = j.str("created_at", "uploaded_at"),
    )

    // ── Auth ──────────────────────────────────────────────────────────────────────

    suspend fun register(email: String, username: String, password: String): AuthResult {
        val body = JSONObject()
            .put("email", email).put("username", username).put("password", password)
        val root = request("POST", "/auth/register", body, auth = false)
        // The user may be nested under "user" or flat in the root. A missing token gives "" rather
        // than an error.
        return AuthResult(root.str("token", "session_token", "access_token"), parseUser(root.obj("user") ?: root))
    }

    suspend fun login(login: String, password: String): AuthResult {
        val body = JSONObject().put("login", login).put("password", password)
        val root = request("POST", "/auth/login", body, auth = false)
        return AuthResult(root.str("token", "session_token", "access_token"), parseUser(root.obj("user") ?: root))
    }

    suspend fun logout() {
        // Every failure is swallowed, network errors included. Api.token is left unchanged here.
        try { request("POST", "/auth/logout", JSONObject()) } catch (_: Exception) {
            // Best-effort.
        }
    }

    suspend fun me(): MeResult {
        val root = request("GET", "/me")
        // server_now is passed through as text without any time parsing.
        val nowRaw = if (root.has("server_now") && !root.isNull("server_now")) root.opt("server_now")?.toString() else null
        return MeResult(parseUser(root.obj("user", "me") ?: root), nowRaw)
    }

    // ── Guest account ─────────────────────────────────────────────────────────────

    /** Creates a guest account together with its first order. */
    suspend fun guestOrder(pack: String, idempotencyKey: String): GuestOrderResult {
        val body = JSONObject().put("package", pack).put("idempotency_key", idempotencyKey)
        // Sent without a token. The same response carries the token, the user and the order, each
        // read by its own parser.
        val root = request("POST", "/guest/orders", body, auth = false)
        val auth = AuthResult(root.str("token", "session_token", "access_token"), parseUser(root.obj("user") ?: root))
        return GuestOrderResult(auth, orderOf(root))
    }

    /** Upgrades the current guest account with an email and password. */
    suspend fun claim(email: String, password: String): MeResult {
        val body = JSONObject().put("email", email).put("password", password)
        // Uses the default auth = true, so the current token identifies the account to upgrade.
        val root = request("POST", "/me/claim", body)
        val nowRaw = if (root.has("server_now") && !root.isNull("server_now")) root.opt("server_now")?.toString() else null
        return MeResult(parseUser(root.obj("user", "me") ?: root), nowRaw)
    }

    // ── Orders ────────────────────────────────────────────────────────────────────

    suspend fun createOrder(pack: String, idempotencyKey: String): Order {
        // Authenticated, unlike guestOrder. The order may be nested under "order" or flat.
        val body = JSONObject().put("package", pack).put("idempotency_key", idempotencyKey)
        val root = request("POST", "/orders", body)
        return orderOf(root)
    }

    suspend fun getOrder(orderId: Long): Order {
        val root = request("GET", "/orders/$orderId")
        return orderOf(root)
    }

    suspend fun listOrders(): List<Order> {
        val root = request("GET", "/orders")
        val arr = extractArray(root, "orders", "_array", "data", "items")
        // Elements that are not JSON objects are dropped, so malformed entries shrink the list
        // rather than failing it.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseOrder) }
    }

    suspend fun cancelOrder(orderId: Long): Order {
        // An explicit empty JSONObject is sent, so the body goes out with the JSON media type.
        val root = request("POST", "/orders/$orderId/cancel", JSONObject())
        // The order may come back nested or flat.
        return try { orderOf(root) } catch (_: Exception) {
            // Fall back to refetching the order.
            getOrder(orderId)
        }
    }

    /** Fetch the PNG QR bytes for an order. Authenticated. */
    suspend fun qrPngBytes(orderId: Long): ByteArray = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(orderQrUrl(orderId))
            .header("Authorization", "Bearer ${token.orEmpty()}")
        // Unlike execute, the error body is not read, so serverError is always "". A successful
        // response with no body yields an empty array.
        client.newCall(builder.build()).execute().use { res ->
            if (res.code !in 200..299) throw ApiException(res.code, "", "QR fetch failed (HTTP ${res.code})")
            res.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * Falls back to the root itself when no "order" object is present.
     */
    private fun orderOf(j: JSONObject): Order = parseOrder(j.obj("order") ?: j)

    /**
     * Missing flags read as false, and missing dates read as "".
     */
    private fun parseUser(j: JSONObject): User = User(
        id = j.lng("id", "user_id"),
        email = j.str("email"),
        username = j.str("username", "name"),
        harianUntil = j.str("harian_until"),
        premiumUntil = j.str("premium_until"),
        canStream = j.boolean("can_stream"),
        canDownload = j.boolean("can_download"),
        isGuest = j.boolean("is_guest"),
    )

    /**
     * The fallback status "pending" makes isPaid, isExpired and isCancelled false unless paidAt is
     * set.
     */
    private fun parseOrder(j: JSONObject): Order = Order(
        id = j.lng("id", "order_id"),
        pack = j.str("package", "pack", "kind"),
        priceRp = j.lng("price_rp", "price"),
        uniqueCode = j.str("unique_code"),
        amountDue = j.lng("amount_due", "amount"),
        status = j.str("status").ifBlank { "pending" },
        qrPayload = j.str("qr_payload", "qr_string"),
        createdAt = j.str("created_at"),
        expiresAt = j.str("expires_at"),
        paidAt = j.str("paid_at"),
        activeFrom = j.str("active_from"),
        activeUntil = j.str("active_until"),
    )

    /**
     * Read only when request runs, after the object is fully initialised, so its place at the end
     * is harmless.
     */
    internal val jsonType: MediaType = "application/json; charset=utf-8".toMediaType()
}
