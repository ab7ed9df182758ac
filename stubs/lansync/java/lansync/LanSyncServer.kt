// Stand-in for the PC's LAN sync server, for the tests: it answers /health as the app's discovery
// expects, keeps what is posted to a path and gives it back on GET. See README.md.
package lansync

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class LanSyncServer(host: String, port: Int = 38471) : AutoCloseable {
    private val store = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(host, port), 0).apply {
        createContext("/") { handle(it) }
        start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val (status, body) = when {
            path == "/health" -> 200 to """{"ok":true,"service":"pdb-lan-sync"}""".toByteArray()
            ex.requestMethod == "POST" -> {
                store[path] = ex.requestBody.readBytes()
                200 to """{"ok":true}""".toByteArray()
            }
            else -> store[path]?.let { 200 to it } ?: (404 to """{"ok":false,"error":"not_found"}""".toByteArray())
        }
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
