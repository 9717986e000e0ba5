package id.selnorio.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Canned replies for error paths the stand-in never takes (5xx, odd bodies); records each request. */
class Canned {
    val replies = ArrayDeque<Pair<Int, String>>()
    val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.add("${ex.requestURI.path} ${ex.requestBody.readBytes().decodeToString()}")
            val (code, body) = replies.removeFirst()
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun reply(code: Int, body: String) = replies.add(code to body)
}

/** One per test JVM, in place of the stand-in; Api's host setting points at it. */
val canned: Canned by lazy { Canned().also { System.setProperty("selnorio.host", it.url) } }
