/*
 * Robolectric tests that drive the VR player the way the Flutter side does. Each test calls a Dart
 * channel method (playVR or playVRStreaming) on the splash activity's engine with video info and
 * user data. It then builds VRActivity from the intent the splash started and checks playback,
 * views, saved preferences, messages sent to the Unity scene, stream volume and window brightness.
 * JUnit makes a new instance for each test, so the device, splash and engine are rebuilt each
 * time. The static click time is reset in init, and the device is closed after each test. Closing
 * the player ends the app's process, which shows here as a SecurityException that endsTheProcess
 * expects.
 */
package com.fensatra.musicshow

import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import co.kr.fensatra.player.UnityPlayerActivity
import com.fensatra.musicshow.utilities.Cmd
import com.fensatra.musicshow.utilities.getPreference
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VRPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The first test expects a total time of 300 for this 300 000 media length, so the length is
     * taken in milliseconds.
     */
    private val device = Device(app).apply { media(VIDEO, 300_000) }
    /**
     * setup() takes the splash through create, start and resume, so its Flutter engine exists
     * before any test calls into it.
     */
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private val engine = splash.flutterEngine!!
    private val audio = app.getSystemService(AudioManager::class.java)

    companion object {
        const val VIDEO = "file:///sdcard/Download/VR/600003146.mp4"
        const val STREAM = "https://127.0.0.1:9/vr/600003146.m3u8"
        val USER = hashMapOf("SA_ID" to "M0MUSIC000000001", "UUID" to "0123456789abcdef0123456789abcdef")
    }

    init {
        // The app keeps the time of the last accepted click for the process; each test's clock starts anew.
        com.fensatra.musicshow.controller.OnSingleClickListener::class.java.getDeclaredField("mLastClickTime")
            .apply { isAccessible = true }.setLong(null, 0L)
    }

    /**
     * Runs after every test, pass or fail, so a device set up in one test does not carry into the
     * next.
     */
    @After
    fun closeDevice() = device.close()

    /**
     * Expects true back from the Dart call, then reads the intent the splash started for a result
     * and builds VRActivity from it. The activity is not awaited here: callers wait for the player
     * or check views themselves.
     */
    private fun startVR(videoInfo: Map<String, Any?>, method: String = "playVR"): VRActivity {
        assertEquals(true, engine.callFromDart(MAIN_CHANNEL, method, hashMapOf("VIDEO_INFO" to videoInfo, "USER_DATA" to USER)).value)
        val intent = shadowOf(splash).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(VRActivity::class.java, intent).setup().get()
    }

    private fun startPlaying(vararg extra: Pair<String, Any?>): VRActivity {
        // The extra pairs are added to the video info after URL1 and CONT_TYPE, so a caller can
        // also override either of them.
        val vr = startVR(hashMapOf("URL1" to VIDEO, "CONT_TYPE" to "V3S", *extra))
        assertTrue(awaitUntil { vr.isRunning() })
        return vr
    }

    /** The app's VR process ends when the player closes; the host turns that into this exception. */
    private fun endsTheProcess(action: () -> Unit) {
        try {
            action()
        } catch (e: SecurityException) {
            return
        }
        // Reaching this line means the action returned normally, so the player never tried to end
        // the process. Any exception other than SecurityException has already passed out and
        // failed the test.
        throw AssertionError("the VR player did not end its process")
    }

    private fun click(view: View) {
        // Two seconds between clicks keeps each click apart from the last time
        // OnSingleClickListener keeps, so no click is dropped as a repeat.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        view.performClick()
        // A condition that never holds turns awaitUntil into a bounded wait, letting work posted
        // by the click run before the next assertion.
        awaitUntil(100) { false }
    }

    private fun <T : View> VRActivity.view(id: Int) = findViewById<T>(id)

    /**
     * Gives the argument of the latest SetFOV message as text, such as "100.0". It throws
     * NoSuchElementException if no SetFOV has been sent.
     */
    private fun lastFov() = UnityPlayer.messages.last { it.second == "SetFOV" }.third

    @Test
    fun playVrPlaysTheLocalFileWithTitleBadgeAndScreenType() {
        val vr = startPlaying("CONTENTS_TITLE" to "VR stage", "BADGE_TYPE" to "3D180VR")
        assertEquals(300, vr.player!!.getTotalTime())
        // V3S, set by startPlaying, is expected to give the left-right screen type.
        assertEquals(UnityPlayerActivity.SCREEN_TYPE.LEFTRIGHT.value, vr.GetScreenType())
        assertEquals("VR stage", vr.view<TextView>(R.id.con_text_title).text)
        assertEquals(View.VISIBLE, vr.view<View>(R.id.con_img_second_tag).visibility)
        // The UnityPlayer stub answers LoadPlayer by calling the activity's runPlayer, so this
        // message shows the player was loaded through the scene.
        assertTrue(UnityPlayer.messages.any { it.first == "PlayerController" && it.second == "LoadPlayer" })
        assertTrue(UnityPlayer.messages.any { it.second == "SetCudoPlayer" })
    }

    @Test
    fun screenTypeFollowsTheContentType() {
        // Each pair maps a content type to its expected screen. An unlisted type such as X is
        // expected to fall back to NORMAL.
        for ((type, screen) in listOf("V23" to UnityPlayerActivity.SCREEN_TYPE.PANORAMA, "V1U" to UnityPlayerActivity.SCREEN_TYPE.TOPDOWN_PLANE,
                "V3U" to UnityPlayerActivity.SCREEN_TYPE.TOPDOWN, "X" to UnityPlayerActivity.SCREEN_TYPE.NORMAL)) {
            val vr = startVR(hashMapOf("URL1" to VIDEO, "CONT_TYPE" to type))
            // Waits only for a player object to exist, not for it to run, before reading the
            // screen type.
            assertTrue(awaitUntil { vr.player != null })
            // The content type is the assertion message, so a failure names the type that went
            // wrong.
            assertEquals(type, screen.value, vr.GetScreenType())
        }
    }

    @Test
    fun streamingPlaysThroughTheStreamingStart() {
        // The stream address is registered with the device before the start, as the local file is
        // in the field initializer.
        device.media(STREAM, 60_000)
        val vr = startVR(hashMapOf("URL1" to STREAM, "IS_DRM" to false), "playVRStreaming")
        assertTrue(awaitUntil { vr.isRunning() })
        // The unique id is vv50- followed by characters 4 to 27 of the UUID. Here that is
        // "vv50-456789abcdef0123456789ab".
        assertEquals("vv50-" + USER["UUID"]!!.substring(4, 28), vr.player!!.options["_hls_set_unique_id"])
    }

    @Test
    fun controllerPlaysPausesSeeksOpensTheMenuAndGoesBack() {
        val vr = startPlaying()
        vr.setMax()
        // The play button toggles: the first click pauses playback and the second resumes it.
        click(vr.view(R.id.con_btn_play))
        assertFalse(vr.isRunning())
        click(vr.view(R.id.con_btn_play))
        assertTrue(vr.isRunning())

        val seekBar = vr.view<SeekBar>(R.id.con_seekbar)
        seekBar.progress = 120
        // Setting progress alone is not the user's drag. Ending the touch through the listener is
        // the step after which the player is expected at 120 seconds.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertTrue(awaitUntil { vr.player!!.getCurrentTime() == 120 })

        click(vr.view(R.id.con_btn_playmenu))
        assertEquals(View.VISIBLE, vr.view<View>(R.id.layout_controller_menu_vr).visibility)

        // Keeps the player before going back, so its state can still be checked after the activity
        // finishes.
        val player = vr.player!!
        endsTheProcess { click(vr.view(R.id.con_btn_back)) }
        assertTrue(vr.isFinishing)
        assertFalse(player.isRunning())
    }

    /** A user's tap on the screen, a third of the way down: a touch down and up through the window. */
    private fun tapScreen(vr: VRActivity) {
        val root = vr.window.decorView
        vr.tapAt(root.width / 2f, root.height / 3f)
        // The same bounded wait as in click, so the controller's reaction to the tap has run
        // before it is checked.
        awaitUntil(100) { false }
    }

    @Test
    fun aTapOnTheScreenShowsAndHidesTheController() {
        val vr = startPlaying()
        // Dismisses the 2D tutorial, which the tutorial test expects to be on screen at a first
        // start, before the taps are made.
        click(vr.view<View>(R.id.view_tutorial_2dvr).findViewById(R.id.con_btn_start))
        val back = vr.view<View>(R.id.con_btn_back)
        // The controller starts hidden, and each tap is expected to flip it.
        assertFalse(back.isShown)
        tapScreen(vr)
        assertTrue(back.isShown)
        tapScreen(vr)
        assertFalse(back.isShown)
    }

    @Test
    fun hmdButtonTogglesHmdWithItsFovAndOffersThe3dTutorialOnce() {
        val vr = startPlaying()
        click(vr.view(R.id.con_btn_3dvr))
        assertTrue(vr.GetHMDState())
        // Runs the main looper a second ahead, so delayed work such as the SetFOV checked next has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("100.0", lastFov())
        assertEquals(View.VISIBLE, vr.view<View>(R.id.view_tutorial_3dvr).visibility)
        val tutorial = vr.view<View>(R.id.view_tutorial_3dvr)
        // Checking the box before pressing start saves the don't-show choice. It is read back as
        // false from a preference whose default is true.
        click(tutorial.findViewById<CheckBox>(R.id.con_checkbox_show))
        click(tutorial.findViewById(R.id.con_btn_start))
        assertEquals(View.GONE, tutorial.visibility)
        assertFalse(getPreference(app, Cmd.SHOW_3DVR_TUTORIAL, true))

        // HMD off and on again. With the choice saved, the 3D tutorial is expected to stay hidden.
        click(vr.view(R.id.con_btn_3dvr))
        assertFalse(vr.GetHMDState())
        click(vr.view(R.id.con_btn_3dvr))
        assertEquals(View.GONE, tutorial.visibility)
    }

    @Test
    fun the2dTutorialShowsOnFirstUseUntilDontShowIsChecked() {
        // Starts without a content type and without waiting for playback, since only the tutorial
        // is checked.
        val first = startVR(hashMapOf("URL1" to VIDEO))
        val tutorial = first.view<View>(R.id.view_tutorial_2dvr)
        assertEquals(View.VISIBLE, tutorial.visibility)
        click(tutorial.findViewById<CheckBox>(R.id.con_checkbox_show))
        click(tutorial.findViewById(R.id.con_btn_start))
        assertFalse(getPreference(app, Cmd.SHOW_2DVR_TUTORIAL, true))
        // A second start in the same test reads the saved preference, so the 2D tutorial is
        // expected to stay hidden.
        assertEquals(View.GONE, startVR(hashMapOf("URL1" to VIDEO)).view<View>(R.id.view_tutorial_2dvr).visibility)
    }

    @Test
    fun settingsMenuSlidesBrightnessAndVolumeAndShowsHelpAndUsage() {
        val vr = startPlaying()
        val menu = vr.view<View>(R.id.layout_controller_menu_vr)
        // The expected volumes in these tests fit 22.5 steps per unit of slide, counted from the
        // start volume and rounded down. For example, 5 + 0.2 × 22.5 = 9.5, which is expected as
        // 9.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        click(menu.findViewWithTag<View>("controller_menu_item_volume")!!)
        assertEquals(View.VISIBLE, vr.view<View>(R.id.layout_volume).visibility)
        vr.volumeControllerShow(0.2f)
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Volume 9 of 15 is expected to show as number image 06 with the mid volume icon.
        assertEquals(R.drawable.con_number_06, shadowOf(vr.view<ImageView>(R.id.img_volume_number).drawable).createdFromResId)
        assertEquals(R.drawable.con_icon_volume_mid, shadowOf(vr.view<ImageView>(R.id.img_volume).drawable).createdFromResId)

        click(menu.findViewWithTag<View>("controller_menu_item_bright")!!)
        assertEquals(View.VISIBLE, vr.view<View>(R.id.layout_brightness).visibility)
        vr.brightnessControllerShow(0.3f)
        assertEquals(0.8f, vr.window.attributes.screenBrightness, 0.001f)
        assertEquals(R.drawable.con_icon_brightness_high, shadowOf(vr.view<ImageView>(R.id.img_brightness).drawable).createdFromResId)

        // Help reopens the 2D tutorial. Usage shows the tip layout with the VR usage title.
        click(menu.findViewWithTag<View>("controller_menu_item_help")!!)
        assertEquals(View.VISIBLE, vr.view<View>(R.id.view_tutorial_2dvr).visibility)
        click(menu.findViewWithTag<View>("controller_menu_item_usage")!!)
        assertEquals(View.VISIBLE, vr.view<View>(R.id.layout_user_tip).visibility)
        assertEquals(app.getString(R.string.usage_info_title_vr), vr.view<TextView>(R.id.con_user_tip_text_title).text)
    }

    @Test
    fun volumeAndBrightnessStepsClampAndToast() {
        val vr = startPlaying()
        val toast = vr.view<TextView>(R.id.text_toast)
        // 14 is one below the stream's maximum of 15, so a half-unit slide (11.25 steps) runs past
        // the top and is clamped to 15 with the maximum toast.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 14, 0)
        vr.volumeControllerShow(0.5f)
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(app.getString(R.string.controller_toast_max_volume), toast.text)
        // -2 is 45 steps down from 14, so the volume is clamped to 0 and shown with the mute icon
        // and the minimum toast.
        vr.volumeControllerShow(-2f)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(R.drawable.con_icon_volume_mute, shadowOf(vr.view<ImageView>(R.id.img_volume).drawable).createdFromResId)
        assertEquals(app.getString(R.string.controller_toast_min_volume), toast.text)
        // The slide counts from the volume at the gesture's start (14). One step out of fifteen
        // still shows as step 1, not as silence.
        vr.volumeControllerShow(-13f / 22.5f)
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(R.drawable.con_number_01, shadowOf(vr.view<ImageView>(R.id.img_volume_number).drawable).createdFromResId)

        // The lowest brightness kept is 0.01, not 0, and it still shows as number 1.
        vr.brightnessControllerShow(-5f)
        assertEquals(0.01f, vr.window.attributes.screenBrightness, 0.0001f)
        assertEquals(app.getString(R.string.controller_toast_min_brightness), toast.text)
        assertEquals(R.drawable.con_number_01, shadowOf(vr.view<ImageView>(R.id.img_brightness_number).drawable).createdFromResId)
    }

    @Test
    fun pinchChangesTheFovWithin40And120() {
        val vr = startPlaying()
        val unityView = vr.view<View>(R.id.vrView).let { (it as android.view.ViewGroup).getChildAt(0) }
        val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 })
        // Builds a two-pointer event centred on (500, 500), with the pointers a span apart on one
        // horizontal line. Down time and event time are both the current uptime.
        fun touch(action: Int, span: Float) {
            val time = SystemClock.uptimeMillis()
            val coords = arrayOf(MotionEvent.PointerCoords().apply { x = 500f - span / 2; y = 500f },
                MotionEvent.PointerCoords().apply { x = 500f + span / 2; y = 500f })
            unityView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // Each pinch moves the field of view one degree: spreading lowers it, closing raises it.
        fun pinches(times: Int, factor: Float) = repeat(times) {
            // Pointer index 1 goes down at a span of 400, moves through the halfway span to 400 ×
            // factor, then lifts. With 1.3 the spans are 400, 460 and 520; with 0.7 they are 400,
            // 340 and 280.
            touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400f)
            touch(MotionEvent.ACTION_MOVE, 400f * (1 + (factor - 1) / 2))
            touch(MotionEvent.ACTION_MOVE, 400f * factor)
            touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400f * factor)
        }
        // Five spreads give 55, so the view started at 60. Thirty more would reach 25 but are
        // expected to stop at 40. From 40, a hundred closings would reach 140 but are expected to
        // stop at 120.
        pinches(5, 1.3f)
        assertEquals("55.0", lastFov())
        pinches(30, 1.3f)
        assertEquals("40.0", lastFov())
        pinches(100, 0.7f)
        assertEquals("120.0", lastFov())
        // Leaving HMD keeps the pinched field of view.
        vr.useHMD(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("120.0", lastFov())
    }

    @Test
    fun playerErrorReachesDartAsVrPlayerError() {
        device.media(STREAM, 60_000)
        val vr = startVR(hashMapOf("URL1" to STREAM, "URL2" to STREAM, "URL3" to STREAM), "playVRStreaming")
        // In the cudo player stub only its licence refusal sets a DRM error, so a nonzero value
        // shows the stream reached that point.
        assertTrue(awaitUntil { vr.player != null && vr.player!!._get_drm_error() != 0L })
        endsTheProcess { vr.onBackPressed() }
        // Hands VRActivity's result code and data back to the splash as the system would. The
        // request intent is the next activity VRActivity started, or else its own intent.
        shadowOf(splash).receiveResult(shadowOf(vr).nextStartedActivity ?: vr.intent, shadowOf(vr).resultCode, shadowOf(vr).resultIntent)
        // single fails on no vrPlayerError as well as on several, so exactly one must have reached
        // Dart on the main channel.
        val error = engine.dartExecutor.sentToDart[MAIN_CHANNEL]!!.single { it.method == "vrPlayerError" }.arguments as Map<*, *>
        assertEquals(7, error["STATE"])
        assertEquals("Cn11045", error["POOQ_MSG"])
    }

    @Test
    fun ringingCallStopsPlayback() {
        val vr = startPlaying()
        val player = vr.player!!
        // A ringing call is expected to close the player and end the process, as the back button
        // does.
        endsTheProcess { device.callState(TelephonyManager.CALL_STATE_RINGING) }
        assertTrue(vr.isFinishing)
        assertFalse(player.isRunning())
        assertNotNull(player)
    }
}
