/*
 * Robolectric tests cover the Unity VR player glue: cudoActivity, the CudoUnityBridge singleton
 * and VRPlayer. unityActivity builds a cudoActivity, then calls CreateUnityPlayerCall and
 * CreatePlayer, which gives the bridge a player and the activity a surface. Tests drive the
 * bridge's underscore-prefixed player calls and its static OnECPEvent, then check
 * updateTextureCall. Scene messages are read from UnityPlayer.messages: target in first, method in
 * second, argument text in third. After each test releaseCudo frees the bridge, then the device
 * serving a 90 000 ms video is closed.
 */
package com.fensatra.musicshow

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import co.kr.fensatra.player.UnityPlayerActivity
import co.kr.fensatra.player.VRPlayer
import com.priralio.cudounitywrapper.CudoUnityBridge
import com.priralio.cudounitywrapper.CudoUnityCallback
import com.priralio.play_lib.cudoActivity
import com.unity3d.player.UnityPlayer
import cudo.state
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnityPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The 90_000 ms length comes back from _get_total_time as 90.
     */
    private val device = Device(app).apply { media(VIDEO, 90_000) }

    companion object {
        const val VIDEO = "file:///sdcard/Download/VR/vr.mp4"
    }

    @After
    fun release() {
        CudoUnityBridge.getInstance().releaseCudo()
        device.close()
    }

    /** The activity Unity runs in, with the scene's player view made and its player created, as the scene does. */
    private fun unityActivity(): cudoActivity {
        val activity = Robolectric.buildActivity(cudoActivity::class.java).setup().get()
        activity.CreateUnityPlayerCall(activity)
        activity.CreatePlayer()
        return activity
    }

    /**
     * Counts only LoadPlayer messages sent to PlayerController.
     */
    private fun loads() = UnityPlayer.messages.count { it.first == "PlayerController" && it.second == "LoadPlayer" }

    @Test
    fun createPlayerGivesThePlayerASurfaceAndPlayEventsLetTheTextureDraw() {
        val activity = unityActivity()
        val bridge = CudoUnityBridge.getInstance()
        assertNotNull(activity.GetSurface())
        assertNotNull(bridge.mPlayer)
        // Turning updates on is not enough to draw. updateTextureCall keeps returning -1 until
        // playback events arrive.
        bridge.updateSet(true)
        assertEquals(-1, activity.updateTextureCall())

        // _prepare and _run return 0 on success. Empty strings are passed for the two extra
        // arguments.
        assertEquals(0, bridge._prepare(VIDEO, "", ""))
        assertEquals(0, bridge._run(0))
        // The condition never holds, so this only gives the queued player events time to run.
        awaitUntil(200) { false }
        assertEquals(90, bridge._get_total_time())
        // A real GL driver gives a texture id; Robolectric's GL calls give 0.
        assertTrue(activity.updateTextureCall() >= 0)
        assertTrue(bridge.IsUpdateFrame())

        // A STOP event makes updateTextureCall return -1 again.
        CudoUnityBridge.OnECPEvent(0, state.STATE_STOP.ordinal, 0)
        awaitUntil(200) { false }
        assertEquals(-1, activity.updateTextureCall())
        // With PLAY followed by ERROR in the same batch, the error leaves the texture not drawing.
        CudoUnityBridge.OnECPEvent(0, state.STATE_PLAY.ordinal, 0)
        CudoUnityBridge.OnECPEvent(0, state.STATE_ERROR.ordinal, 0)
        awaitUntil(200) { false }
        assertEquals(-1, activity.updateTextureCall())
        // A new frame makes the texture draw again, even after an error.
        bridge.onFrameAvailable(null)
        assertTrue(activity.updateTextureCall() >= 0)
    }

    @Test
    fun headsetUnplugReachesTheCallback() {
        unityActivity()
        val bridge = CudoUnityBridge.getInstance()
        var unplugged = 0
        bridge.setCudoUnityCallback(object : CudoUnityCallback {
            override fun OnHeadsetPlugoff() { unplugged++ }
        })
        // The headset receiver is registered here and taken off at the end of the test.
        bridge.createHeadsetStateReceiver()
        // A plug event with state 1 does not count. Only the state 0 event reaches
        // OnHeadsetPlugoff, so the count is 1.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        awaitUntil(200) { false }
        assertEquals(1, unplugged)
        bridge.destroyHeadsetStateReceiver()
    }

    @Test
    fun destroyDropsTheEventsStillQueuedAndTheBridgeForwardsItsOptions() {
        unityActivity()
        val bridge = CudoUnityBridge.getInstance()
        // Each of these option setters is passed on and returns 0.
        assertEquals(0, bridge._set_prepare_timeout(10))
        assertEquals(0, bridge._init_cingo(1, 0, 0))
        assertEquals(0, bridge._cingo_mmsetfrontchannels(2))
        // This PLAY event is still queued when destroy runs.
        CudoUnityBridge.OnECPEvent(0, state.STATE_PLAY.ordinal, 0)
        bridge.destroy()
        awaitUntil(200) { false }
        // After destroy, getInstance builds a new bridge rather than returning the old one.
        assertNotSame(bridge, CudoUnityBridge.getInstance())
    }

    @Test
    fun releaseStopsAndFreesThePlayerAndANewBridgeFollows() {
        val activity = unityActivity()
        val bridge = CudoUnityBridge.getInstance()
        // The player is kept before release so that its state can be checked afterwards.
        val player = bridge.mPlayer!!
        bridge._prepare(VIDEO, "", "")
        bridge._run(0)
        awaitUntil(200) { false }
        // _is_running gives 0 while the player plays.
        assertEquals(0, player._is_running())
        // Releasing the surface clears the bridge's player and surface, and the old player then
        // reports -1. A later getInstance gives a new bridge.
        activity.releaseSurface()
        assertNull(bridge.mPlayer)
        assertNull(bridge.playerSurface())
        assertEquals(-1, player._is_running())
        assertNotSame(bridge, CudoUnityBridge.getInstance())
    }

    @Test
    fun settersKeepTheirValueTellTheSceneAndTheGettersAnswer() {
        val activity = unityActivity()
        // Messages sent during setup are cleared, so only the setters' messages are compared.
        UnityPlayer.messages.clear()
        activity.useHMD(true)
        activity.useDefault3DUI(false)
        activity.SetDefaultUIGazeTime(3f)
        activity.SetCameraRotationSensitivity(0.2f)
        activity.SetUseSwipeRotation(false)
        activity.SetUseGyroRotation(false)
        activity.SetFOV(75f)
        activity.SetPlayType(UnityPlayerActivity.PLAY_TYPE.VOD)
        assertTrue(activity.GetHMDState())
        assertFalse(activity.GetDefault3DUIState())
        assertEquals(3f, activity.GetDefaultUIGazeTime(), 0f)
        // GetGazeTime answers the same value as the default UI gaze time.
        assertEquals(3f, activity.GetGazeTime(), 0f)
        assertEquals(0.2f, activity.GetCameraRotationSensitivity(), 0f)
        assertFalse(activity.GetUseSwipeRotation())
        assertFalse(activity.GetUseGyroRotation())
        // PLAY_TYPE.VOD reads back as 1.
        assertEquals(1, activity.GetPlayType())
        // Seven of the eight setters send a scene message. SetPlayType sends none.
        assertEquals(listOf("UseHMD", "UseDefault3DUI", "SetDefaultUIGazeTime", "SetCameraRotationSensitivity", "UseSwipeRotation", "UseGyroRotation", "SetFOV"),
            UnityPlayer.messages.map { it.second })
        // The FOV of 75f is sent as the text "75.0".
        assertEquals("75.0", UnityPlayer.messages.last().third)
        // Unity reads the direction keys through their private getters; up is the up arrow.
        assertEquals(273, co.kr.fensatra.player.UnityBaseActivity::class.java.getDeclaredMethod("GetUpKey").run { isAccessible = true; invoke(activity) })
        // A library path that does not exist makes loadLibrary return false.
        assertFalse(activity.loadLibrary("/nonexistent/libcudo.so"))
        activity.exitUnity("")
        assertEquals("ExitUnity", UnityPlayer.messages.last().second)
    }

    @Test
    fun aTapFlipsHmdOnceInTheCudoActivity() {
        val activity = unityActivity()
        val time = SystemClock.uptimeMillis()
        // DOWN and a 1-pixel MOVE each return false and leave HMD off. Only the UP that ends the
        // tap turns it on.
        assertFalse(activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
        assertFalse(activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 2f, 2f, 0)))
        assertFalse(activity.GetHMDState())
        assertFalse(activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 2f, 2f, 0)))
        assertTrue(activity.GetHMDState())
    }

    @Test
    fun unityActivitiesLoadThePlayerOnceOnTheirFirstResume() {
        UnityPlayer.messages.clear()
        val vrPlayer = Robolectric.buildActivity(VRPlayer::class.java).setup()
        // VRPlayer sends LoadPlayer once during setup, and a later pause and resume does not send
        // it again.
        assertEquals(1, loads())
        vrPlayer.pause().resume()
        assertEquals(1, loads())
        val unity = Robolectric.buildActivity(cudoActivity::class.java).setup()
        // A cudoActivity sends its own LoadPlayer, so the count reaches 2.
        unity.pause().resume()
        assertEquals(2, loads())
    }
}
