/*
 * Runs the ad agent inside the app under Robolectric against a local ad server, driving it through
 * the same method channel Dart uses. Each test first resets the agent's static configuration, then
 * starts it with initAdSDK, sends ad requests or reports as star-separated strings, and checks
 * both the answers and the URLs the server recorded. One test builds an answer without any server,
 * straight from an XML string.
 */
package com.fensatra.musicshow

import com.priralio.iptv3.adagent.ADAgentUtil
import com.priralio.iptv3.adagent.DataStoreManager
import com.priralio.iptv3.adagent.parser.ADInfoGetAds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdTest {
    private val app = RuntimeEnvironment.getApplication()
    private val device = Device(app)
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private val engine = splash.flutterEngine!!

    init {
        // The agent keeps its config for the process; each test is a fresh process.
        ADAgentUtil.vn = "0"
        // "$" is also the default the contingency test reads back for lastVisitTime from the
        // agent's preferences.
        ADAgentUtil.contingency = "$"
        ADAgentUtil.contingencyTime = "$"
        ADAgentUtil.lastVisitTime = "$"
        // The field is private, so reflection opens it and sets the static singleton to null.
        DataStoreManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ADAgentUtil.adBreakTimeMap.clear()
    }

    @After
    fun closeDevice() = device.close()

    private fun init(server: servers.AdServer) {
        assertEquals(true, engine.callFromDart(MAIN_CHANNEL, "initAdSDK", "PRD").value)
        // Waiting for the config request alone is not enough; the version check also waits for the
        // agent to have stored the server's answer.
        assertTrue(awaitUntil { server.requests.any { it.startsWith("/v2/m/config.ads") } && ADAgentUtil.vn == server.version })
    }

    /**
     * Waits up to 5000 ms for the answer and casts it to String, so a missing answer fails here.
     */
    private fun request(adInfo: String) = engine.callFromDart(MAIN_CHANNEL, "requestAdsInfoFromAdSDK", adInfo, 5000).value as String

    @Test
    fun initFetchesTheConfigAndKeepsItsVersionContingencyAndPolicy() {
        val server = device.adServer(version = "20261201", contingency = "VL", contingencyTime = "0")
        init(server)
        // The config request is the first thing the agent sends, carrying os and app as query
        // parameters.
        assertEquals("/v2/m/config.ads?os=android&app=IL", server.requests.first())
        assertEquals("VL", ADAgentUtil.contingency)
        assertEquals("0", ADAgentUtil.contingencyTime)
        assertEquals("20261201", ADAgentUtil.vn)
    }

    @Test
    fun requestsAnswerTheAdsTheAgentBuildsAndKeepFrequencyCaps() {
        val server = device.adServer()
        init(server)
        val vl = request("classID=VL*pi=M0001*pg=1*connect_timeout=2000*os=android*app=IL")
        // The answer is passed as the assertion message, so a failure shows what came back.
        assertTrue(vl, vl.startsWith("<adsInfo") && vl.contains("adsList=\"Y\""))
        assertTrue(vl, vl.contains("classID=\"VL\"") && vl.contains("contentsName=\"VL_ad.mp4\""))
        val ml = request("classID=ML*pi=M0001*adbreaktime=600*connect_timeout=2000")
        assertTrue(ml, ml.contains("classID=\"ML\"") && ml.contains("adbreaktime=\"600\""))
        // The same mid-roll break is answered from what the agent kept, without asking again.
        assertEquals(ml, request("classID=ML*pi=M0001*adbreaktime=600*connect_timeout=2000"))

        // The VL ad came with a cap of one view a day: the next request names it as used up.
        request("classID=VL*pi=M0001*pg=1*connect_timeout=2000*os=android*app=IL")
        val asked = server.requests.filter { it.startsWith("/v3/m/request.ads") }
        // Three requests: the first VL, the first ML and the second VL; the repeated ML never
        // reached the server.
        assertEquals(3, asked.size)
        // On the first request no ad has been used yet, so the ff parameter is empty.
        assertTrue(asked[0], asked[0].contains("classID=VL") && asked[0].contains("pi=M0001") && asked[0].contains("&ff=&"))
        // The adsNo of the first VL answer is the ad whose daily cap is now spent.
        val firstAd = Regex("adsNo=\"(\\d+)\"").find(vl)!!.groupValues[1]
        assertTrue(asked[2], asked[2].contains("&ff=$firstAd&"))
    }

    @Test
    fun aRequestPastTheTimeLimitIsNotAnsweredWithAnEarlierRequestsAds() {
        val server = device.adServer()
        init(server)
        assertTrue(request("classID=VL*pi=M0001*connect_timeout=5000").contains("classID=\"VL\""))
        // The agent waits 3 s for the server.
        server.delayMs = 3500
        // The delay exceeds the agent's wait, so even with connect_timeout=5000 it answers an
        // empty list rather than the VL ads from before.
        assertEquals("<adsInfo adsList=\"N\"/>", request("classID=ML*pi=M0001*adbreaktime=900*connect_timeout=5000"))
    }

    @Test
    fun anAnswerWithoutAdsNamesNoGoogleAd() {
        // The answer is built from XML with adsCount 0 and the agent's current version, so no
        // server or init is needed.
        val answer = ADAgentUtil.convertStringToXMLDocument("""<adsInfo adsCount="0" cdnIp="" cdnPrefix="I" contingency="" """ +
            """contingencyTime="" version="${ADAgentUtil.vn}" adbreaktime=""/>""")
        val xml = ADAgentUtil.createGoogleAD(ArrayList(), ADInfoGetAds.gad_parse(answer, "VL"))
        assertTrue(xml, xml.startsWith("<adsInfo adsList=\"N\"") && !xml.contains("google"))
    }

    @Test
    fun reportsReachTheServerWithTheirFields() {
        val server = device.adServer()
        init(server)
        // The star-separated fields reach the server as an ampersand query, with adsNo placed
        // right after os.
        assertEquals(true, engine.callFromDart(MAIN_CHANNEL, "sendAdReport", "ict=1*os=android*adsNo=285641*classID=VL*playTime=15*slot=1*app=IL").value)
        assertTrue(awaitUntil { server.requests.any { it.startsWith("/v3/m/report.ads") } })
        val status = server.requests.first { it.startsWith("/v3/m/report.ads") }
        assertTrue(status, status.startsWith("/v3/m/report.ads?os=android&adsNo=285641") && status.contains("&ict=1") && status.contains("&playTime=15"))

        // A report with ict=9 and a RESULTCODE goes to the error endpoint instead, under the names
        // error and ads_no.
        engine.callFromDart(MAIN_CHANNEL, "sendAdReport", "ict=9*adsNo=285641*RESULTCODE=E01*classID=VL")
        assertTrue(awaitUntil { server.requests.any { it.startsWith("/v2/m/error.ads") } })
        val error = server.requests.first { it.startsWith("/v2/m/error.ads") }
        assertTrue(error, error.contains("error=E01") && error.contains("ads_no=285641"))
    }

    @Test
    fun contingencyLeavesTheServerAloneFromTheNextStart() {
        val server = device.adServer(contingency = "VL", contingencyTime = "24")
        init(server)
        // The next start records the visit; within the contingency time after it no ads are asked for.
        engine.callFromDart(MAIN_CHANNEL, "initAdSDK", "PRD")
        val prefs = app.getSharedPreferences("adagentservice", 0)
        // "$" is the value read while no visit is recorded, so the wait ends once the visit is
        // stored.
        assertTrue(awaitUntil { prefs.getString("lastVisitTime", "$") != "$" })
        assertEquals("<adsInfo adsList=\"N\"/>", request("classID=VL*pi=M0001*connect_timeout=2000"))
        assertEquals(0, server.requests.count { it.startsWith("/v3/m/request.ads") })
    }

    @Test
    fun versionZeroAnswersNoAds() {
        val server = device.adServer(version = "0")
        // init() is not used: its version check would pass at once, since the init block already
        // set vn to "0".
        engine.callFromDart(MAIN_CHANNEL, "initAdSDK", "PRD")
        assertTrue(awaitUntil { server.requests.any { it.startsWith("/v2/m/config.ads") } })
        assertEquals("<adsInfo adsList=\"N\"/>", request("classID=VL*pi=M0001*connect_timeout=2000"))
        assertEquals(0, server.requests.count { it.startsWith("/v3/m/request.ads") })
    }
}
