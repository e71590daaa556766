/*
 * Tests what the MAIN_CHANNEL call "permissionComplete" sets up on a fresh SplashActivity. After
 * it, local call-state broadcasts, audio focus changes and SIM state broadcasts reach Dart as
 * method calls on the audio-state and popup channels. A second call gets no answer. Each broadcast
 * helper idles the main looper so receivers have run before anything is asserted.
 */
package com.fensatra.musicshow

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.USimManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private val engine = splash.flutterEngine!!

    private fun callState(state: Int) {
        // Call states arrive through LocalBroadcastManager, not as a system broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent(Constants.CallStateAction.ACTION_LOCAL_CALL_STATE_CHANGE)
                .putExtra(Constants.CallStateAction.ACTION_CALL_STATE_TYPE, state)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun simState(state: String) {
        // SIM changes, in contrast, come as a system broadcast with the "ss" extra.
        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun permissionCompleteSetsUpCallSimAndAudioFocusEvents() {
        // The receivers and the focus request exist only after this call, which answers true.
        assertEquals(true, engine.callFromDart(MAIN_CHANNEL, "permissionComplete").value)

        callState(TelephonyManager.CALL_STATE_RINGING)
        // OFFHOOK sends nothing to Dart, which is why only ringing and idle appear below.
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        callState(TelephonyManager.CALL_STATE_IDLE)
        // The focus request made during permissionComplete is read back from the audio manager
        // shadow, and its listener is called directly.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("callStateRinging", "callStateIdel", "audioFocusLoss", "audioFocusGain"),
            engine.sentToDart("com.fensatra.musicshow.methodchannel.audio.state")
        )

        simState("ABSENT")
        assertEquals(listOf("showSimChangePopup"), engine.sentToDart("com.fensatra.musicshow.methodchannel.popup"))
    }

    @Test
    fun secondPermissionCompleteIsNotAnsweredAndSetsUpNothingAgain() {
        engine.callFromDart(MAIN_CHANNEL, "permissionComplete")
        // The second call is never answered, so nothing is registered twice.
        assertFalse(engine.callFromDart(MAIN_CHANNEL, "permissionComplete").answered)
    }

    @Test
    fun phoneNumberChangeShowsTheSimChangePopup() {
        // USimManager keeps the first context it was given, so its telephony is the one to change.
        val usim = USimManager.getInstance(app)
        val telephony = shadowOf(usim.mContext.getSystemService(TelephonyManager::class.java))
        // The number set before permissionComplete is the one kept for comparison.
        telephony.setLine1Number("+821012345678")
        engine.callFromDart(MAIN_CHANNEL, "permissionComplete")
        telephony.setLine1Number("01099998888")
        // A number that differs from the kept one asks Dart for the SIM change popup.
        usim.checkCallNumber()
        assertEquals(listOf("showSimChangePopup"), engine.sentToDart("com.fensatra.musicshow.methodchannel.popup"))
    }
}
