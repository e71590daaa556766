// Stand-in for the CDN the download URLs name: a small HTTP server on this machine (127.0.0.1) that
// serves the files it is given, whole (200) or from a byte range (206, "Range: bytes=N-" or "N-M"),
// answers 500 with an error page for the paths set to fail, and redirects the paths set to move.
// It can send slowly, 8 KiB at a time, like a far CDN, and can serve like one without ranges.
package servers

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

class FileServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = Collections.synchronizedMap(HashMap<String, ByteArray>())
    private val failing = Collections.synchronizedSet(HashSet<String>())
    private val moved = Collections.synchronizedMap(HashMap<String, Pair<Int, String>>())

    /** Wait after each 8 KiB sent, in ms. */
    @Volatile
    var delayPerChunkMs = 0L

    /** False: a Range header is ignored and the whole file is sent (200). */
    @Volatile
    var ranges = true

    /** Each request: path and the Range header it carried ("" for none), in order. */
    val requests: MutableList<Pair<String, String>> = Collections.synchronizedList(ArrayList())

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val range = exchange.requestHeaders.getFirst("Range") ?: ""
            requests.add(path to range)
            val body = files[path]
            val move = moved[path]
            when {
                path in failing -> {
                    val page = "<html><body>500 Internal Server Error</body></html>".toByteArray()
                    exchange.sendResponseHeaders(500, page.size.toLong())
                    send(exchange.responseBody, page)
                }
                move != null -> {
                    exchange.responseHeaders.add("Location", move.second)
                    exchange.sendResponseHeaders(move.first, -1)
                }
                body == null -> exchange.sendResponseHeaders(404, -1)
                ranges && range.startsWith("bytes=") -> {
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

    /** Answers [path] with the redirect [code] to [location] (a URL or a path on this server). */
    fun move(path: String, code: Int, location: String) {
        moved[path] = code to location
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
