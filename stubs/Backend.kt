/*
 * Backend stand-in (not part of the app): a small in-memory HTTP server that answers every path
 * net/Api.kt calls, for local runs and the tests. Catalogue from stubs/catalog.json, placeholder
 * clips from stubs/media, thumbnails drawn as one solid colour, QR PNGs drawn with zxing.
 * Payment by QRIS is a billing service and is not rebuilt: orders stay pending until a test's own
 * call to [Backend.markPaid].
 */
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class Backend(port: Int = 0, private val dir: File = File("stubs")) {
    class ApiError(val status: Int, val code: String, message: String) : Exception(message)

    class User(val id: Long, var email: String, var username: String, var password: String, var isGuest: Boolean) {
        var harianUntil = 0L
        var premiumUntil = 0L
    }

    class Order(val id: Long, val userId: Long, val pack: String, val price: Long, val code: Int, val key: String) {
        val createdAt = System.currentTimeMillis()
        val expiresAt = createdAt + 30 * 60_000
        var status = "pending"
        var paidAt = 0L
        var activeFrom = 0L
        var activeUntil = 0L
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val catalog = JSONObject(File(dir, "catalog.json").readText())
    private val categories = catalog.getJSONArray("categories").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val videos: List<JSONObject>
    private val clips: List<File>
    val users = CopyOnWriteArrayList<User>()
    val orders = CopyOnWriteArrayList<Order>()
    private val sessions = HashMap<String, Long>()

    /** "METHOD path Authorization" of every request, newest last. */
    val hits = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        val raw = catalog.getJSONArray("videos")
        clips = (0 until raw.length()).map { File(dir, "media/${raw.getJSONObject(it).getString("clip")}.mp4") }
        videos = (0 until raw.length()).map { i ->
            val v = raw.getJSONObject(i)
            val cat = categories.first { it.getString("slug") == v.getString("category") }
            JSONObject().put("id", i + 1L).put("title", v.getString("title")).put("description", v.getString("description"))
                .put("category_id", cat.getLong("id")).put("category_name", cat.getString("name")).put("category_slug", cat.getString("slug"))
                .put("thumb_url", "/thumbs/${i + 1}.png").put("size_bytes", clips[i].length())
                .put("duration_sec", v.getLong("duration_sec")).put("created_at", v.getString("created_at"))
        }
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start(): Backend = apply { server.start() }

    fun stop() = server.stop(0)

    /** The billing side's answer: marks a pending order paid and extends its user's package. */
    @Synchronized fun markPaid(orderId: Long) {
        val o = orders.first { it.id == orderId }
        val u = users.first { it.id == o.userId }
        val now = System.currentTimeMillis()
        val current = if (o.pack == "premium") u.premiumUntil else u.harianUntil
        o.status = "paid"; o.paidAt = now
        o.activeFrom = maxOf(now, current)
        o.activeUntil = o.activeFrom + if (o.pack == "premium") 7 * 86_400_000L else 86_400_000L
        if (o.pack == "premium") u.premiumUntil = o.activeUntil else u.harianUntil = o.activeUntil
    }

    private fun iso(ms: Long) = if (ms == 0L) "" else Instant.ofEpochMilli(ms - ms % 1000).toString()

    private fun userJson(u: User): JSONObject {
        val now = System.currentTimeMillis()
        val premium = u.premiumUntil > now
        return JSONObject().put("id", u.id).put("email", u.email).put("username", u.username)
            .put("harian_until", iso(u.harianUntil)).put("premium_until", iso(u.premiumUntil))
            .put("can_stream", premium || u.harianUntil > now).put("can_download", premium).put("is_guest", u.isGuest)
    }

    private fun orderJson(o: Order): JSONObject {
        if (o.status == "pending" && System.currentTimeMillis() > o.expiresAt) o.status = "expired"
        return JSONObject().put("id", o.id).put("package", o.pack).put("price_rp", o.price)
            .put("unique_code", o.code.toString().padStart(3, '0')).put("amount_due", o.price + o.code).put("status", o.status)
            .put("qr_payload", "QRIS|SELNORIO|ORDER-${o.id}|${o.price + o.code}")
            .put("created_at", iso(o.createdAt)).put("expires_at", iso(o.expiresAt)).put("paid_at", iso(o.paidAt))
            .put("active_from", iso(o.activeFrom)).put("active_until", iso(o.activeUntil))
    }

    private fun session(u: User): String = UUID.randomUUID().toString().also { sessions[it] = u.id }

    private fun authed(ex: HttpExchange): User {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val id = sessions[token] ?: throw ApiError(401, "unauthorized", "Sesi tidak valid. Silakan masuk lagi.")
        return users.first { it.id == id }
    }

    private fun ownOrder(u: User, id: Long?): Order =
        orders.firstOrNull { it.id == id && it.userId == u.id } ?: throw ApiError(404, "not_found", "Order tidak ditemukan.")

    private fun newOrder(u: User, pack: String, key: String): Order {
        val price = when (pack) { "harian" -> 5_000L; "premium" -> 35_000L; else -> throw ApiError(422, "invalid_package", "Paket tidak dikenal.") }
        return Order(orders.size + 1L, u.id, pack, price, (1..999).random(), key).also { orders.add(it) }
    }

    private fun checkCredentials(email: String, password: String) {
        if (!email.contains("@")) throw ApiError(422, "invalid_email", "Format email tidak valid.")
        if (password.length < 6) throw ApiError(422, "invalid_password", "Password minimal 6 karakter.")
        if (users.any { it.email.equals(email, true) }) throw ApiError(409, "email_taken", "Email sudah terdaftar.")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        hits.add("${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("Authorization").orEmpty()}")
        try {
            when {
                path.startsWith("/thumbs/") -> send(ex, 200, png(solid(path)), "image/png")
                Regex("/api/videos/(\\d+)/(stream|download)").matches(path) -> serveClip(ex, path)
                path.endsWith("/qr.png") -> send(ex, 200, png(qr(ex, path)), "image/png")
                else -> {
                    val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }
                    val reply = synchronized(this) { route(ex, ex.requestMethod, path.removePrefix("/api"), JSONObject(body)) }
                    send(ex, 200, reply.toString().toByteArray(), "application/json")
                }
            }
        } catch (e: ApiError) {
            send(ex, e.status, JSONObject().put("error", e.code).put("message", e.message).toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            send(ex, 500, JSONObject().put("error", "server_error").put("message", e.toString()).toString().toByteArray(), "application/json")
        }
    }

    private fun route(ex: HttpExchange, method: String, path: String, body: JSONObject): JSONObject {
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val id = path.split("/").getOrNull(2)?.toLongOrNull()
        return when {
            method == "GET" && path == "/categories" -> JSONObject().put("categories", JSONArray(categories.map { c ->
                JSONObject().put("id", c.getLong("id")).put("name", c.getString("name")).put("slug", c.getString("slug"))
                    .put("video_count", videos.count { v -> v.getString("category_slug") == c.getString("slug") })
            }))
            method == "GET" && path == "/videos" -> {
                val q = query["q"].orEmpty().lowercase()
                val cat = query["category"].orEmpty()
                val found = videos.filter { (q.isEmpty() || it.getString("title").lowercase().contains(q)) && (cat.isEmpty() || it.getString("category_slug") == cat) }
                    .let { l -> when (query["sort"]) { "oldest" -> l.sortedBy { it.getString("created_at") }; "title" -> l.sortedBy { it.getString("title") }; else -> l.sortedByDescending { it.getString("created_at") } } }
                val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                JSONObject().put("videos", JSONArray(found.drop((page - 1) * PAGE).take(PAGE))).put("total", found.size)
                    .put("page", page).put("pages", maxOf(1, (found.size + PAGE - 1) / PAGE))
            }
            method == "GET" && path.matches(Regex("/videos/\\d+")) ->
                JSONObject().put("video", videos.getOrNull((id ?: 0).toInt() - 1) ?: throw ApiError(404, "not_found", "Video tidak ditemukan."))
            method == "POST" && path == "/auth/register" -> {
                val email = body.optString("email").trim()
                val username = body.optString("username").trim()
                checkCredentials(email, body.optString("password"))
                if (username.length < 3) throw ApiError(422, "invalid_username", "Username minimal 3 karakter.")
                if (users.any { it.username.equals(username, true) }) throw ApiError(409, "username_taken", "Username sudah dipakai.")
                val u = User(users.size + 1L, email, username, body.optString("password"), false).also { users.add(it) }
                JSONObject().put("token", session(u)).put("user", userJson(u))
            }
            method == "POST" && path == "/auth/login" -> {
                val login = body.optString("login").trim()
                val u = users.firstOrNull { !it.isGuest && (it.email.equals(login, true) || it.username.equals(login, true)) && it.password == body.optString("password") }
                    ?: throw ApiError(401, "invalid_credentials", "Email/username atau password salah.")
                JSONObject().put("token", session(u)).put("user", userJson(u))
            }
            method == "POST" && path == "/auth/logout" -> {
                sessions.remove(ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim())
                JSONObject().put("ok", true)
            }
            method == "GET" && path == "/me" -> JSONObject().put("user", userJson(authed(ex))).put("server_now", iso(System.currentTimeMillis()))
            method == "POST" && path == "/me/claim" -> {
                val u = authed(ex)
                if (!u.isGuest) throw ApiError(409, "not_guest", "Akun ini sudah permanen.")
                val email = body.optString("email").trim()
                checkCredentials(email, body.optString("password"))
                u.email = email; u.password = body.optString("password"); u.isGuest = false
                JSONObject().put("user", userJson(u)).put("server_now", iso(System.currentTimeMillis()))
            }
            method == "POST" && path == "/guest/orders" -> {
                val key = body.optString("idempotency_key")
                val o = orders.firstOrNull { key.isNotEmpty() && it.key == key && users.first { u -> u.id == it.userId }.isGuest }
                    ?: newOrder(User(users.size + 1L, "", "tamu${users.size + 1}", "", true).also { users.add(it) }, body.optString("package"), key)
                val u = users.first { it.id == o.userId }
                JSONObject().put("token", session(u)).put("user", userJson(u)).put("order", orderJson(o))
            }
            path == "/orders" -> {
                val u = authed(ex)
                if (method == "GET") JSONObject().put("orders", JSONArray(orders.filter { it.userId == u.id }.reversed().map { orderJson(it) }))
                else {
                    val key = body.optString("idempotency_key")
                    orderJson(orders.firstOrNull { key.isNotEmpty() && it.key == key && it.userId == u.id } ?: newOrder(u, body.optString("package"), key))
                        .let { JSONObject().put("order", it) }
                }
            }
            path.matches(Regex("/orders/\\d+(/cancel)?")) -> {
                val u = authed(ex)
                val o = ownOrder(u, id)
                if (method == "POST") {
                    if (orderJson(o).getString("status") != "pending") throw ApiError(409, "not_pending", "Order ini tidak bisa dibatalkan.")
                    o.status = "cancelled"
                }
                JSONObject().put("order", orderJson(o))
            }
            else -> throw ApiError(404, "not_found", "Tidak ditemukan.")
        }
    }

    private fun serveClip(ex: HttpExchange, path: String) {
        val (id, kind) = Regex("/api/videos/(\\d+)/(stream|download)").matchEntire(path)!!.destructured
        val u = synchronized(this) { authed(ex) }
        val v = videos.getOrNull(id.toInt() - 1) ?: throw ApiError(404, "not_found", "Video tidak ditemukan.")
        val allowed = userJson(u).getBoolean(if (kind == "stream") "can_stream" else "can_download")
        if (!allowed) throw ApiError(403, "no_package", if (kind == "stream") "Streaming perlu paket aktif." else "Download khusus Premium.")
        val bytes = clips[id.toInt() - 1].readBytes()
        val range = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range").orEmpty())
        if (range == null) return send(ex, 200, bytes, "video/mp4")
        val start = range.groupValues[1].toInt()
        val end = range.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        if (start >= bytes.size) return send(ex, 416, ByteArray(0), "video/mp4")
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        send(ex, 206, bytes.copyOfRange(start, end + 1), "video/mp4")
    }

    private fun solid(path: String): BufferedImage {
        val v = videos.getOrNull((path.removePrefix("/thumbs/").removeSuffix(".png").toIntOrNull() ?: 0) - 1)
            ?: throw ApiError(404, "not_found", "Gambar tidak ditemukan.")
        val cat = categories.first { it.getLong("id") == v.getLong("category_id") }
        return BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run { color = Color.decode(cat.getString("color")); fillRect(0, 0, 320, 180); dispose() }
        }
    }

    private fun qr(ex: HttpExchange, path: String): BufferedImage {
        val text = synchronized(this) { orderJson(ownOrder(authed(ex), path.split("/").getOrNull(3)?.toLongOrNull())).getString("qr_payload") }
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        return BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until matrix.width) for (y in 0 until matrix.height) setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
    }

    private fun png(img: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PAGE = 12
    }
}

/** Starts the stand-in alone: `mvn -q exec:java -Dselnorio.port=8080`. */
fun main() {
    val backend = Backend(System.getProperty("selnorio.port", "8080").toInt()).start()
    println("Backend stand-in on ${backend.url} (the app's selnorio.host)")
    Thread.currentThread().join()
}
