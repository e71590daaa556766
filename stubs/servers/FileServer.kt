// Stand-in for the CDN the download URLs name: a small HTTP server on this machine (127.0.0.1) that
// serves the files it is given, whole (200) or from a byte range (206, "Range: bytes=N-" or "N-M"),
// and answers 500 for the paths set to fail. It can send slowly, 8 KiB at a time, like a far CDN.
package servers

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

class FileServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = Collections.synchronizedMap(HashMap<String, ByteArray>())
    private val failing = Collections.synchronizedSet(HashSet<String>())

    /** Wait after each 8 KiB sent, in ms. */
    @Volatile
    var delayPerChunkMs = 0L

    /** Each request: path and the Range header it carried ("" for none), in order. */
    val requests: MutableList<Pair<String, String>> = Collections.synchronizedList(ArrayList())

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val range = exchange.requestHeaders.getFirst("Range") ?: ""
            requests.add(path to range)
            val body = files[path]
            when {
                path in failing -> exchange.sendResponseHeaders(500, -1)
                body == null -> exchange.sendResponseHeaders(404, -1)
                range.startsWith("bytes=") -> {
                    val (from, to) = range.removePrefix("bytes=").split("-").let {
                        it[0].toInt() to (it.getOrNull(1)?.takeIf { t -> t.isNotEmpty() }?.toInt() ?: (body.size - 1))
                    }
                    if (from >= body.size) {
                        exchange.sendResponseHeaders(416, -1)
                    } else {
                        val part = body.copyOfRange(from, minOf(to, body.size - 1) + 1)
                        exchange.responseHeaders.add("Content-Range", "bytes $from-${from + part.size - 1}/${body.size}")
                        exchange.sendResponseHeaders(206, part.size.toLong())
                        send(exchange.responseBody, part)
                    }
                }
                else -> {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    send(exchange.responseBody, body)
                }
            }
            exchange.close()
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    private fun send(out: java.io.OutputStream, bytes: ByteArray) {
        try {
            for (start in bytes.indices step 8192) {
                out.write(bytes, start, minOf(8192, bytes.size - start))
                out.flush()
                if (delayPerChunkMs > 0) Thread.sleep(delayPerChunkMs)
            }
        } catch (e: java.io.IOException) {
            // The client went away (a paused or cancelled download).
        }
    }

    /** Serves [bytes] at [path]; returns its URL. */
    fun serve(path: String, bytes: ByteArray): String {
        files[path] = bytes
        return url(path)
    }

    fun fail(path: String) {
        failing.add(path)
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
