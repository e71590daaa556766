// Stand-in for the ad server: a small HTTP server on this machine (127.0.0.1) answering config.ads,
// request.ads (one ad of the class asked for), report.ads and error.ads in the formats the ad agent
// parses. It keeps every request it was sent.
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

class AdServer(
    @Volatile var version: String = "20261217",
    @Volatile var contingency: String = "",
    @Volatile var contingencyTime: String = "",
    @Volatile var chplcy: String = ""
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val adsNo = AtomicInteger(285640)

    /** Wait before answering request.ads, in ms, as a busy server does. */
    @Volatile
    var delayMs = 0L

    /** Path and query of each request, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    init {
        server.createContext("/v2/m/config.ads") { answer(it,
            """<adsInfo version="$version" contingency="$contingency" contingencyTime="$contingencyTime" chplcy="$chplcy"/>""") }
        server.createContext("/v3/m/request.ads") { exchange ->
            Thread.sleep(delayMs)
            val query = params(exchange)
            val adClass = query["classID"] ?: ""
            answer(exchange, """<?xml version="1.0" encoding="UTF-8"?><adsInfo adsCount="1" cdnIp="127.0.0.1" cdnPrefix="I" """ +
                """contingency="$contingency" contingencyTime="$contingencyTime" version="$version" adbreaktime="${query["adbreaktime"] ?: ""}">""" +
                """<uplus adClass="$adClass" adsNo="${adsNo.incrementAndGet()}" contentsName="&quot;${adClass}_ad.mp4&quot;" frequency="1" frequencyPeriod="1" """ +
                """interactionType="0" interactive="N" redirectUrl="" requestid="${UUID.randomUUID()}" skipSec="5" slot="1"/><google uri=""/></adsInfo>""")
        }
        server.createContext("/v3/m/report.ads") { answer(it, "VN=$version&RT=0") }
        server.createContext("/v2/m/error.ads") { answer(it, "0") }
        server.start()
    }

    private fun params(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&", "?").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun answer(exchange: HttpExchange, body: String) {
        requests.add(exchange.requestURI.toString())
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
