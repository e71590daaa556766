// Stand-in for the TSM version server: a small HTTP server on this machine (127.0.0.1) answering
// /tsm/common/version with the USIM agent version it is given, in the JSON TsmUtil parses.
package servers

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class TsmVersionServer(private val agentVersion: String, private val resultCode: String = "0000") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** What the server was asked, in order. */
    val requests = ArrayList<String>()

    init {
        server.createContext("/tsm/common/version") { exchange ->
            requests.add(exchange.requestURI.toString())
            val body = """{"header":{"result_code":"$resultCode"},"body":{"agent_version":"$agentVersion"}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
