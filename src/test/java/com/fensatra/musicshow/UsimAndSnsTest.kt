/*
 * Tests the MAIN_CHANNEL call "getIccid" across SIM and USIM agent states set up on the device,
 * plus the SNS login calls. Each getIccid answer is a map: isSuccess "Y" with the ICCID in
 * resultValue, or "N" with a popup type number. When the card's ICCID can't be read, the app
 * checks the agent version with the TSM server, binds the agent service to read the ICCID, and
 * shows and then hides a progress popup.
 */
package com.fensatra.musicshow

import android.content.Intent
import android.telephony.TelephonyManager
import com.fensatra.musicshow.utilities.UsimAgentManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsimAndSnsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val device = Device(app)
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private val engine = splash.flutterEngine!!

    @After
    fun closeDevice() = device.close()

    /**
     * The call is given 5000 to answer, because the agent path involves a server request and a
     * service bind.
     */
    private fun iccid() = engine.callFromDart(MAIN_CHANNEL, "getIccid", null, 5000).value

    /**
     * The card is READY but its ICCID can be read only through the agent, which forces the agent
     * path.
     */
    private fun onLguWithUnreadableIccid() {
        device.operator("LG U+")
        device.sim("READY", agentIccid = "89820600000000000022")
    }

    @Test
    fun noSimAnswersAtOnce() {
        // With no SIM, the answer is "Y" with an empty value, and the agent is never used.
        assertEquals(mapOf("isSuccess" to "Y", "resultValue" to ""), iccid())
    }

    @Test
    fun readableIccidIsPaddedToTwentyDigits() {
        device.operator("LG U+")
        // A 19-digit ICCID is padded to 20 with a trailing F.
        device.sim("READY", iccid = "8982060000000000001")
        assertEquals(mapOf("isSuccess" to "Y", "resultValue" to "8982060000000000001F"), iccid())
    }

    @Test
    fun agentPathChecksTheVersionBindsTheAgentAndDisconnects() {
        onLguWithUnreadableIccid()
        device.usimAgent("1.2.3")
        val server = device.tsmServer("1.2.3")
        assertEquals(mapOf("isSuccess" to "Y", "resultValue" to "89820600000000000022"), iccid())
        // The agent version "1.2.3" is sent with its dots removed, as 123.
        assertEquals(listOf("/tsm/common/version?tsm_agent=PHONE;9999;com.priralio.tsmlibtest;TSM_AGENT_KEY&agent_version=123"), server.requests)
        assertEquals(listOf("usimAgentProgressPopup", "usimAgentProgressPopup"), engine.sentToDart(MAIN_CHANNEL))
        // The progress popup is shown with true and then hidden with false.
        assertEquals(listOf(true, false), engine.dartExecutor.sentToDart[MAIN_CHANNEL]!!.map { it.arguments })
        // The agent service is unbound once the ICCID has been read.
        assertTrue(shadowOf(app).unboundServiceConnections.isNotEmpty())
    }

    @Test
    fun requiredUpdateOpensTheAgentInstallPage() {
        onLguWithUnreadableIccid()
        device.usimAgent("1.2.3")
        device.tsmServer("2.0.0")
        // A server version of 2.0.0 against agent 1.2.3 answers "N" with 2 and opens the install
        // page with ACTION_VIEW.
        assertEquals(mapOf("isSuccess" to "N", "resultValue" to "2"), iccid())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("market://details?id=com.priralio.tsmproxy", install.dataString)
    }

    @Test
    fun versionComparisonDecidesWhetherTheAgentIsUsed() {
        onLguWithUnreadableIccid()
        device.usimAgent("1.2.3")
        // Among these versions, only 2.0.0 rejects agent 1.2.3. The 1.x versions, higher or lower,
        // are all accepted.
        for ((server, expected) in listOf("1.3.0" to "Y", "1.2.4" to "Y", "1.1.9" to "Y", "2.0.0" to "N")) {
            device.tsmServer(server)
            assertEquals(server, expected, (iccid() as Map<*, *>)["isSuccess"])
        }
        // A server resultCode other than success answers "N" with 3.
        device.tsmServer("1.2.3", resultCode = "9999")
        assertEquals(mapOf("isSuccess" to "N", "resultValue" to "3"), iccid())
    }

    @Test
    fun missingAgentAsksForItsInstall() {
        onLguWithUnreadableIccid()
        device.tsmServer("1.2.3")
        // With no agent installed, the answer is "N" with 1, asking for the install.
        assertEquals(mapOf("isSuccess" to "N", "resultValue" to "1"), iccid())
    }

    @Test
    fun agentFailuresReportTheFailPopup() {
        onLguWithUnreadableIccid()
        device.usimAgent("1.2.3")
        device.tsmServer("1.2.3")
        // The agent service can't be bound.
        shadowOf(app).setThrowInBindService(SecurityException("not allowed"))
        assertEquals(mapOf("isSuccess" to "N", "resultValue" to "3"), iccid())
        // The bind failure is cleared so that the next case reaches the card check.
        shadowOf(app).setThrowInBindService(null)
        // The agent can't read the card.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED)
        assertEquals(mapOf("isSuccess" to "N", "resultValue" to "3"), iccid())
        // The card gives no ICCID.
        device.sim("READY", agentIccid = "")
        assertEquals(mapOf("isSuccess" to "N", "resultValue" to UsimAgentManager.ResultType.POPUP_TYPE_FAIL.value.toString()), iccid())
    }

    @Test
    fun snsLoginsAnswerTheCancelledSignIn() {
        // A cancelled sign-in answers "false" as a String, with every token field empty, for both
        // logins.
        val cancelled = mapOf("result" to "false", "token" to "", "subToken" to "", "expires_in" to "")
        assertEquals(cancelled, engine.callFromDart(MAIN_CHANNEL, "snsLoginTwitter").value)
        assertEquals(cancelled, engine.callFromDart(MAIN_CHANNEL, "snsLoginApple").value)
    }
}
