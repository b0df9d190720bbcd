// A stand-in for the CrossDK ad API server, for the tests and the example only: the real server
// can't be had here. It serves on 127.0.0.1, on a free port, and records every request it gets.
package stubs

import com.renbelix.crossdk.network.api.CrossDKApi
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class ApiServerStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Path and query of every request, in the order they came. */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    val url = "http://127.0.0.1:${server.address.port}"

    /**
     * Starts serving: /init checks the API key header and app_id, /recommendation answers
     * [recommendation] (without its video for an IMAGE), any other path is a tracking hit.
     */
    fun start(recommendation: String): ApiServerStub {
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            requests.add(uri.toString())
            val query = uri.rawQuery.orEmpty().split("&")
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
            val (status, body) = when (uri.path) {
                "/init" -> if (exchange.requestHeaders.getFirst(CrossDKApi.API_KEY_HEADER).isNullOrEmpty() ||
                    query["app_id"].isNullOrEmpty()) 401 to "Missing API key or app id" else 200 to "{}"
                "/recommendation" -> 200 to if (query["creative_type"] == "IMAGE") {
                    JSONObject(recommendation).apply { remove("video") }.toString()
                } else recommendation
                else -> 200 to ""
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    override fun close() = server.stop(0)
}
