/*
 * Runs a VR video player: a Unity view fills the screen while a CudoPlayer from PlayerFactory
 * plays into the surface that Unity provides. onCreate reads the video and user maps from the
 * intent, wires the controller, settings menu and brightness/volume overlay, and adds the Unity
 * view; runPlayer, an override of the base activity, starts playback on a background thread.
 * Native events arrive in the static OnECPEvent, go to mUiListener, and are posted through
 * UIHandler so that progress updates, error dialogs and stopping happen on the activity's thread.
 * Pinch gestures on the Unity view change the field of view, and slides on the overlay change
 * volume or brightness. stop() tears playback down, and finish() ends the whole process.
 */
package com.fensatra.musicshow

import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat

import co.kr.fensatra.player.UnityPlayerActivity

import com.unity3d.player.UnityPlayer
import com.fensatra.musicshow.controller.ControllerClickListener
import com.fensatra.musicshow.controller.PlayerControlListener
import com.fensatra.musicshow.controller.PlayerGestureListener
import com.fensatra.musicshow.controller.VRPlayerControllerLayout
import com.fensatra.musicshow.download.constant.DownLoadConst
import com.fensatra.musicshow.player.CudoPlayer
import com.fensatra.musicshow.player.DrmError
import com.fensatra.musicshow.player.PlayerDebugSetting
import com.fensatra.musicshow.player.PlayerError
import com.fensatra.musicshow.player.PlayerFactory
import com.fensatra.musicshow.player.PlayerManager
import com.fensatra.musicshow.utilities.CallStateChangeReceiver
import com.fensatra.musicshow.utilities.Cmd
import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.MLogger
import com.fensatra.musicshow.utilities.getPreference
import com.fensatra.musicshow.view.BaseDialog
import com.fensatra.musicshow.view.PlayerSubMenuVR
import com.fensatra.musicshow.view.UserTipView
import com.fensatra.musicshow.view.VRTutorialView
import com.fensatra.musicshow.widget.VR2dTutorial
import com.fensatra.musicshow.widget.VR3dTutorial

import cudo.msg
import cudo.player
import cudo.state

import java.lang.ref.WeakReference

import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

/**
 * The capitalised calls such as SetFOV, GetHMDState, GetSurface and SetScreenType, and the
 * mUnityPlayer field, are not defined here and come through the UnityPlayerActivity base class;
 * this class decides when and with which values they are used.
 */
class VRActivity : UnityPlayerActivity() {
    private var afterAction: DownLoadConst.AfterAction? = null
    private var audioManager: AudioManager? = null
    private var isBufferingCountDownRunning = false
    /**
     * Becomes true once the user has pinched, so that useHMD(false) restores mFov instead of the
     * default 60; onCreate resets it to false.
     */
    private var isScaleResize = false
    /**
     * Overlay that holds both sliders. Its visibility also gates taps: while it is visible, taps
     * on the Unity view and on the activity do not toggle the controller.
     */
    var mBrightVolumeLayout: View? = null
    /**
     * Number of times the user chose retry in the buffering dialog; initBufferingCountDown sets it
     * back to 0.
     */
    private var mBufferingCountDown = 0
    var mCallStateChangeReceiver: CallStateChangeReceiver? = null

    private var mControllMenuLayout: PlayerSubMenuVR? = null
    private var mCudoPlayer: CudoPlayer? = null
    /**
     * Last error map from OnECPEvent, stored by onPlayerError. When it is non-null, stop() returns
     * it to the caller under VR_PLAYER_ERROR with RESULT_CANCELED.
     */
    private var mErrorEventTypeMap: HashMap<String, Any?>? = null
    /**
     * Set when the user enters HMD mode. The first non-HMD tap after that clears it and redraws
     * the play/pause button to match the player state.
     */
    var mNeedCheckHmd = false
    private var mUserDataMap: HashMap<String, String>? = null
    private var mVideoInfoMap: HashMap<String, Any?>? = null
    private var scaleDetector: ScaleGestureDetector? = null
    /**
     * Cached HMD flag. toggleHmdMode and the tap handler refresh it from GetHMDState before use
     * instead of trusting the stored value.
     */
    var useHmd = false
    var vBrightness: View? = null
    var vVolume: View? = null
    /**
     * Moves player callbacks onto the thread that constructed the activity, and holds the activity
     * only weakly.
     */
    private var uiHandler = UIHandler(this)
    /**
     * Last receiver error code, with -1 meaning none. A non-negative value is appended to the
     * generic error popup text.
     */
    var lastError = -1
    /**
     * Volume and brightness captured at the start of a slide gesture, with -1 meaning not yet
     * captured. Slide offsets are added to these baselines, and the overlay's touch listener
     * resets both on up, cancel or outside.
     */
    private var curVolume = -1
    private var brightness = -1F
    /**
     * Auto-hide delays in milliseconds: 3000 after the settings menu opens, 1000 after a slider
     * change.
     */
    private val defaultTimeout: Long = 3000
    private val volumeTimeout: Long = 1000
    /**
     * Field of view chosen by pinching, kept between 40 and 120. 60 is also the non-HMD default in
     * useHMD.
     */
    private var mFov: Float = 60F
    val player: CudoPlayer?
        get() = mCudoPlayer
    /**
     * Receives player events, which OnECPEvent delivers through mPlayer.mUiListener once
     * initPlayer has assigned it. Error, stop, end and prepared events are posted to uiHandler so
     * the UI work runs on the handler's thread; setMax and setProgress write to the controller
     * directly.
     */
    var mUiListener: PlayerControlListener = object : PlayerControlListener() {
        override fun onError(errorCode: String?) {
            MLogger.e(" edlee PlayerControlListener onError")
            uiHandler.sendMessage(uiHandler.obtainMessage(UIHandler.ERROR, errorCode))
        }

        override fun onReceiverError(receiverErrorCode: Int?) {
            MLogger.e(" edlee PlayerControlListener onReceiverError")
            // A null code is stored as -1, so showPlayerErrorPopup then adds no code suffix.
            lastError = receiverErrorCode ?: -1
            MLogger.e(" edlee PlayerControlListener onReceiverError receiverErrorCode$receiverErrorCode")
            if (receiverErrorCode != null) {
                // Only code -55503 selects the receiver dialog (error_popup_msg_capa). Every other
                // code, and null, gets the generic error popup.
                if (receiverErrorCode != -55503) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(UIHandler.ERROR))
                } else {
                    uiHandler.sendMessage(uiHandler.obtainMessage(UIHandler.ERROR_FROM_RECEIVER))
                }
            } else {
                uiHandler.sendMessage(uiHandler.obtainMessage(UIHandler.ERROR))
            }
        }

        override fun onPlay() {
            MLogger.e(" edlee PlayerControlListener onPlay")
            super.onPlay()
        }

        override fun onStop() {
            MLogger.e(" edlee PlayerControlListener onStop")
            // Stop and end both post PLAYER_END. Its handler calls stop(), which finishes the
            // activity.
            uiHandler.sendMessage(uiHandler.obtainMessage(UIHandler.PLAYER_END))
        }

        override fun setMax(max: Int) {
            MLogger.e(" edlee PlayerControlListener setMax max:$max")
            mUiControlLayout?.setMax(max)
        }

        override fun setProgress(progress: Int) {
            MLogger.e(" edlee PlayerControlListener setProgress progress:$progress")
            mUiControlLayout?.setProgress(progress)
        }

        override fun onPlayerEnd() {
            MLogger.e(" edlee PlayerControlListener onPlayerEnd")
            uiHandler.sendMessage(uiHandler.obtainMessage(UIHandler.PLAYER_END))
        }

        override fun onPreparedDone() {
            MLogger.d("KJS_CHECK", "onPreparedDone")
            MLogger.e(" edlee PlayerControlListener onPreparedDone")
            // Both messages run on the handler. SET_MAX reads the total time, and SET_PROGRESS
            // starts the 500 ms progress refresh, because the handler calls setProgress with its
            // default true.
            uiHandler.sendEmptyMessage(UIHandler.SET_MAX)
            uiHandler.sendEmptyMessage(UIHandler.SET_PROGRESS)
        }

        override fun onBuffering() {
            MLogger.e(" edlee PlayerControlListener onBuffering")
        }

        override fun onBufferingDone() {
            MLogger.e(" edlee PlayerControlListener onBufferingDone")
            // Buffering has finished, so any queued buffering error popup is cancelled and the
            // retry count is reset.
            initBufferingCountDown()
        }

        override fun onPlayerError(errorEventTypeMap: HashMap<String, Any?>) {
            // Only stores the map; no dialog is shown here. The map is reported back to the caller
            // when stop() runs.
            mErrorEventTypeMap = errorEventTypeMap
        }
    }

    // Controller click listener used in VR
    interface VRUIClickListener : ControllerClickListener {
        /**
         * Adds the two VR-only actions to the shared controller listener; onCreate supplies the
         * implementation.
         */
        fun showControllerMenu() //vr 설정 보여주기

        fun toggleHmdMode()
    }

    /**
     * Handlers for the VR settings menu items. Brightness and volume share one overlay, so each
     * item shows its own slider, hides the other one and calls its show method with 0. That draws
     * the current level without changing it.
     */
    private val mMenuClickListener: PlayerSubMenuVR.MenuClickListener =
        object : PlayerSubMenuVR.MenuClickListener {
            override fun itemClickBright() {
                MLogger.e(" edlee mMenuClickListener itemClickBright")
                mBrightVolumeLayout?.visibility = View.VISIBLE
                vBrightness?.visibility = View.VISIBLE
                vVolume?.visibility = View.GONE
                brightnessControllerShow(0f)
            }

            override fun itemClickVolume() {
                MLogger.e(" edlee mMenuClickListener itemClickVolume")
                mBrightVolumeLayout?.visibility = View.VISIBLE
                vVolume?.visibility = View.VISIBLE
                vBrightness?.visibility = View.GONE
                volumeControllerShow(0f)
            }

            override fun itemClickHelp() {
                MLogger.e(" edlee mMenuClickListener itemClickHelp")
                // Opens the 2D help view in non-tutorial mode, which ignores the tutorial
                // preference.
                showHelpLayout(false, false)
            }

            override fun itemClickUsage() {
                findViewById<View>(R.id.layout_user_tip).visibility = View.VISIBLE
                findViewById<UserTipView>(R.id.layout_user_tip).setTitleArea(false, false, true)
            }
        }

    /**
     * Turns pinch gestures into FOV changes. Each time the scale factor moves more than threshold
     * away from the last recorded value, mFov changes by scaleAdder and is sent to Unity.
     * Spreading the fingers lowers the FOV (zoom in), and pinching them together raises it.
     */
    inner class ScaleListener :
        ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var initScale = 0f
        private var threshold = 0.01f
        private var scaleAdder = 1f
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Sets the baseline for the first step of this gesture; each later step moves the
            // baseline forward.
            initScale = detector.scaleFactor
            return super.onScaleBegin(detector)
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scaleFactor = detector.scaleFactor
            if (scaleFactor > initScale) {
                // zoom in
                MLogger.e("bjj FOV bigger")
                // Example: with initScale 1.000 and scaleFactor 1.015, the difference 0.015 is
                // above 0.01, so the baseline becomes 1.015 and mFov goes from 60 to 59. A factor
                // of 1.005 would leave both unchanged.
                if (scaleFactor - initScale > threshold) {
                    initScale = scaleFactor

                    mFov -= scaleAdder
                    // Clamped at 40, so further zooming in keeps sending 40.
                    if (mFov < 40f) {
                        mFov = 40f
                    }
                    // Records that the user chose a FOV, so leaving HMD mode keeps this value
                    // instead of returning to 60.
                    isScaleResize = true
                    SetFOV(mFov)
                }
            } else {
                // zoom out
                MLogger.e("bjj FOV small")
                if (initScale - scaleFactor > threshold) {
                    initScale = scaleFactor

                    mFov += scaleAdder
                    // Upper bound of 120; with the floor of 40, 80 steps separate the two ends.
                    if (mFov > 120f) {
                        mFov = 120f
                    }
                    isScaleResize = true
                    SetFOV(mFov)
                }
            }
            MLogger.e("bjj FOV $mFov")
            return super.onScale(detector)
        }

    }

    /**
     * Callbacks from the controller layout when it shows or hides; onCreate uses the show callback
     * to start or stop the progress refresh.
     */
    interface ControllerStatus {
        fun controllerShow()
        fun controllerHide()
    }

    /**
     * Performs the delayed hide of the slider overlay and the settings menu. Message 2 is the only
     * one it acts on, and controllerHideDelayed is what schedules it.
     */
    private val mHideHandler = Handler { msg ->
        MLogger.e(" edlee mHideHandler what:" + msg.what)
        when (msg.what) {
            2 -> {
                mBrightVolumeLayout?.visibility = View.GONE
                mControllMenuLayout?.visibility = View.GONE
            }
        }
        true
    }

    /**
     * Shows the 2D or 3D tutorial view and returns true when one was made visible. With isTutorial
     * true it appears only while the matching preference (default true) is set, and it gets a
     * close listener that only logs. With isTutorial false it always appears, with no listener
     * and, for 2D, no checkbox. Example: is3D false, isTutorial true and SHOW_2DVR_TUTORIAL false
     * returns false and shows nothing.
     */
    fun showHelpLayout(is3D: Boolean, isTutorial: Boolean): Boolean {
        val useTutorial = getPreference(
            this,
            Cmd.SHOW_2DVR_TUTORIAL, true
        )
        val showTutorial = getPreference(
            this,
            Cmd.SHOW_3DVR_TUTORIAL, true
        )
        MLogger.e("bjj showHelpLayout isTutorial: $isTutorial ^ $is3D ^ $useTutorial ^ $showTutorial")
        if (is3D) {
            if (isTutorial) {
                if (showTutorial) {
                    findViewById<View>(R.id.view_tutorial_3dvr).visibility = View.VISIBLE
                    findViewById<VR3dTutorial>(R.id.view_tutorial_3dvr).setListener(object :
                        VRTutorialView.Close {
                        override fun onClose() {
                            MLogger.e(" bjj view_tutorial_3dvr onClose")
                        }
                    })
                    return true
                }
            } else {
                findViewById<View>(R.id.view_tutorial_3dvr).visibility = View.VISIBLE
                findViewById<VR3dTutorial>(R.id.view_tutorial_3dvr).setListener(null)
                return true
            }
        } else {
            if (isTutorial) {
                if (useTutorial) {
                    findViewById<View>(R.id.view_tutorial_2dvr).visibility = View.VISIBLE
                    findViewById<VR2dTutorial>(R.id.view_tutorial_2dvr).setCheckBoxVisible(true)
                    findViewById<VR2dTutorial>(R.id.view_tutorial_2dvr).setListener(object :
                        VRTutorialView.Close {
                        override fun onClose() {
                            MLogger.e(" bjj view_tutorial_2dvr onClose")
                        }
                    })
                    return true
                }
            } else {
                findViewById<View>(R.id.view_tutorial_2dvr).visibility = View.VISIBLE
                findViewById<VR2dTutorial>(R.id.view_tutorial_2dvr).setCheckBoxVisible(false)
                findViewById<VR2dTutorial>(R.id.view_tutorial_2dvr).setListener(null)
                return true
            }
        }
        return false
    }

    /**
     * Sets the music stream volume from a slide offset and redraws the volume slider. percent is
     * multiplied by 1.5 times the maximum and added to the volume captured at the start of the
     * gesture, then clamped to 0..max. Example: curVolume 5, max 15, percent 0.2 gives 0.2*15*1.5
     * = 4.5, truncated to 4, so index 9.
     */
    fun volumeControllerShow(percent: Float) {
        MLogger.e(" edlee volumeControllerShow percent:" + percent + " ^ curVolume:" + curVolume)
        if (curVolume < 0) {
            // The first call of a gesture captures the current volume. Without an audioManager the
            // method returns without doing anything.
            curVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: return
        }
        val maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: return
        var index = curVolume + (percent * maxVolume * 1.5).toInt()
        MLogger.e("index:: $index")
        if (index > maxVolume) {
            MLogger.e("index > maxVolume")
            index = maxVolume
        } else if (index < 0) index = 0
        // Flags 0 mean no system volume panel and no sound, since this overlay draws its own
        // slider.
        audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0)

        // Maps the volume to a 0..10 step for the UI. Continuing the example, 9/15*10 = 6, so the
        // mid icon, guideline 0.4 and con_number_06 are used. A non-zero volume that would round
        // down to 0 is shown as step 1, so step 0 always means muted.
        var index_v = ((index * 1.0) / maxVolume * 10).toInt()
        if (index_v == 0 && index != 0) {
            index_v = 1
        }
        val txView = findViewById<TextView>(R.id.text_toast)
        if (index_v == 0) {
            txView.text = getString(R.string.controller_toast_min_volume)
            txView.visibility = View.VISIBLE

        } else if (index_v == 10) {
            txView.text = getString(R.string.controller_toast_max_volume)
            txView.visibility = View.VISIBLE

        } else {
            txView.text = ""
            txView.visibility = View.GONE
        }

        // The number image is looked up by name at run time, from con_number_00 to con_number_10;
        // getIdentifier returns 0 for a name it cannot find.
        val image_name = String.format("con_number_%02d", index_v)
        var volume_res = R.drawable.con_icon_volume_mute
        if (index_v == 0) {
            volume_res = R.drawable.con_icon_volume_mute
        } else if (1 <= index_v && index_v < 4) {
            volume_res = R.drawable.con_icon_volume_low
        } else if (4 <= index_v && index_v < 8) {
            volume_res = R.drawable.con_icon_volume_mid
        } else if (8 <= index_v && index_v < 11) {
            volume_res = R.drawable.con_icon_volume_high
        }

        val guideline_volume =
            mBrightVolumeLayout?.findViewById<Guideline>(R.id.guideline_volume)
        // The guideline marks the empty part of the bar: step 10 gives 0.0 and step 0 gives 1.0.
        guideline_volume?.setGuidelinePercent((10 - index_v) / 10.0f)
        val img_volume = mBrightVolumeLayout?.findViewById<ImageView>(R.id.img_volume)
        img_volume?.setImageResource(volume_res)
        val img_volume_number =
            mBrightVolumeLayout?.findViewById<ImageView>(R.id.img_volume_number)
        img_volume_number?.setImageResource(
            resources.getIdentifier(
                image_name,
                "drawable",
                packageName
            )
        )
        // Restarts the 1-second auto-hide on every change.
        controllerHideDelayed(volumeTimeout)
    }

    /**
     * Adjusts only this window's brightness, not the system setting. It adds percent to the level
     * captured at the start of the gesture, clamps the result to 0.01..1.0, and redraws the
     * brightness slider the same way as the volume one.
     */
    fun brightnessControllerShow(percent: Float) {
        MLogger.e(" edlee brightnessControllerShow percent:" + percent + " ^ brightness:" + brightness)
        if (brightness < 0) {
            // A negative window value means the window follows the system brightness. In that
            // case, and for anything below 0.01, the start is 0.5. Example: a start of 0.5 with
            // percent 0.25 gives 0.75, step 7 and the mid icon.
            brightness = window.attributes.screenBrightness
            if (brightness < 0.01f) brightness = 0.5f
        }
        var bright = brightness + percent
        if (bright > 1.0f) {
            bright = 1.0f
        } else if (bright < 0.01f) bright = 0.01f
        val lp = window.attributes
        lp.screenBrightness = bright
        window.attributes = lp
        val brightnessFinal = window.attributes
        // The step runs from 1 to 10. Step 0 is lifted to 1 because brightness never reaches 0, so
        // the minimum toast appears for any brightness below 0.2.
        var index_b = (brightnessFinal.screenBrightness * 10).toInt()
        if (index_b == 0) index_b = 1
        val txView = findViewById<TextView>(R.id.text_toast)
        if (index_b == 1) {
            txView.text = getString(R.string.controller_toast_min_brightness)
            txView.visibility = View.VISIBLE
        } else if (index_b == 10) {
            txView.text = getString(R.string.controller_toast_max_brightness)
            txView.visibility = View.VISIBLE
        } else {
            txView.text = ""
            txView.visibility = View.GONE
        }

        val image_name = String.format("con_number_%02d", index_b)
        var volume_res = R.drawable.con_icon_brightness_low
        if (1 <= index_b && index_b < 4) {
            volume_res = R.drawable.con_icon_brightness_low
        } else if (4 <= index_b && index_b < 8) {
            volume_res = R.drawable.con_icon_brightness_mid
        } else if (8 <= index_b && index_b < 11) {
            volume_res = R.drawable.con_icon_brightness_high
        }
        val guideline_brightness =
            mBrightVolumeLayout?.findViewById<Guideline>(R.id.guideline_brightness)
        guideline_brightness?.setGuidelinePercent((10 - index_b) / 10.0f)
        val img_brightness = mBrightVolumeLayout?.findViewById<ImageView>(R.id.img_brightness)
        img_brightness?.setImageResource(volume_res)
        val img_brightness_number =
            mBrightVolumeLayout?.findViewById<ImageView>(R.id.img_brightness_number)
        img_brightness_number?.setImageResource(
            resources.getIdentifier(
                image_name,
                "drawable",
                packageName
            )
        )
        controllerHideDelayed(volumeTimeout)
    }

    /**
     * Removing pending message 2 first means only the last call counts. Calls at 0 ms and 500 ms,
     * each with 1000 ms, hide the overlay at 1500 ms. A null time falls back to 3000 ms.
     */
    fun controllerHideDelayed(time: Long? = defaultTimeout) {
        var hideTime = time
        if (hideTime == null) hideTime = defaultTimeout
        mHideHandler.removeMessages(2)
        mHideHandler.sendEmptyMessageDelayed(2, hideTime)
    }

    /**
     * The extras are read before setContentView so the title can be set right after it. The
     * controller and overlays are wired before addVR creates the Unity view, and the call listener
     * is registered last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUI()
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        afterAction = intent.getParcelableExtra("afterAction")
        // From API 33 the getSerializableExtra overload that takes a class is used, and on older
        // versions the untyped one. In both cases a missing or wrongly typed extra leaves the map
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mVideoInfoMap = intent.getSerializableExtra(
                "VIDEO_INFO",
                HashMap::class.java
            ) as? HashMap<String, Any?>
        } else {
            mVideoInfoMap =
                intent.getSerializableExtra("VIDEO_INFO") as? HashMap<String, Any?>
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mUserDataMap = intent.getSerializableExtra(
                "USER_DATA",
                HashMap::class.java
            ) as? HashMap<String, String>
        } else {
            mUserDataMap =
                intent.getSerializableExtra("USER_DATA") as? HashMap<String, String>
        }
        setContentView(R.layout.activity_vr)
        // Stored in the companion object so that the static OnECPEvent can hide it after a seek.
        mUiControlLayout = findViewById(R.id.control_layout)
        var title = ""
        var badge = ""
        // A missing map or missing entries give an empty title and badge.
        if (mVideoInfoMap != null) {
            title = mVideoInfoMap!!.get(Constants.VideoInfoKey.CONTENTS_TITLE) as? String ?: ""
            badge = mVideoInfoMap!!.get(Constants.VideoInfoKey.BADGE_TYPE) as? String ?: ""
        }
        mUiControlLayout?.setTitleArea(title, false, badge)

        mUiControlLayout?.setControllerClickListener(
            object : VRUIClickListener {
                override fun showControllerMenu() {
                    MLogger.e(" edlee showControllerMenu")
                    mControllMenuLayout?.visibility = View.VISIBLE
                    controllerHideDelayed()
                }

                override fun toggleHmdMode() {
                    // Reads the live HMD state from Unity and flips it, then switches the default
                    // 3D UI. When entering HMD it shows the 3D tutorial, subject to its
                    // preference, and arms mNeedCheckHmd. useHMD then applies the matching FOV.
                    useHmd = GetHMDState()
                    MLogger.e(" edlee toggleHmdMode useHmd:$useHmd")
                    useHmd = !useHmd
                    useDefault3DUI(useHmd)
                    if (useHmd) {
                        mNeedCheckHmd = true
                        showHelpLayout(true, true)
                    }
                    useHMD(useHmd)
                }

                override fun openChatAlert() {
                }

                override fun showChat(show: Boolean) {
                }

                override fun showLoginPage() {
                }

                override val chatHandler: Handler?
                    get() = null

                override val isChatAble: Boolean
                    get() = false

                override fun moveToCjAdMoreBrowser() {
                }

                override fun sendCastingIntent() {
                }

                override fun shareContent() {
                }

                override fun onClickFieldSound(isOn: Boolean) {
                    MLogger.e(" edlee onClickFieldSound")
                }

                override fun moveToCjMain() {
                }

                override fun togglePlayPause() {
                    // Resumes when the player is not running and pauses when it is; resumePlay
                    // also swaps the button image.
                    resumePlay(!isRunning())
                }

                override fun toggleMute(btnSound: ImageButton): Boolean {
                    MLogger.e(" edlee toggleMute btnSound:$btnSound")
                    return false
                }

                override fun isRunning(): Boolean {
                    return this@VRActivity.isRunning()
                }

                override fun seekTo(sec: Int): Boolean {
                    MLogger.d("KJS_CHECK", "seekTo")
                    MLogger.e(" edlee seekTo sec:$sec")
                    // With no player, seekPlayer gives null, which is reported as false.
                    val result = seekPlayer(sec) ?: false
                    MLogger.d("KJS_CHECK", "seekTo result = $result")
                    return result
                }

                override fun moveToBack() {
                    // Going back from the controller tears down playback and, through finish, ends
                    // the process.
                    stop()
                }

                override fun moveProgress(isForward: Boolean) {
                }

                override fun moveToFullPlayer() {
                    MLogger.e(" edlee moveToFullPlayer")
                }

                override fun setAudioTrackPid(selectedAudioItem: Int): Boolean {
                    return false
                }

                override fun seekToTimemachine(position: Int, sec: Int) {
                    MLogger.e(" edlee seekToTimemachine position:" + position + " ^ sec:" + sec)
                }
            }
        )
        mUiControlLayout?.setControllerStatusListsner(object : ControllerStatus {
            override fun controllerShow() {
                MLogger.e(" edlee mUiControlLayout controllerShow")
                // Showing the controller starts the 500 ms progress refresh while playing and
                // cancels it while paused.
                setProgress(isRunning())
            }

            override fun controllerHide() {
                MLogger.e(" edlee mUiControlLayout controllerHide")
            }
        })

        mControllMenuLayout = findViewById(R.id.layout_controller_menu_vr)
        mControllMenuLayout?.setListener(mMenuClickListener)

        mBrightVolumeLayout = findViewById(R.id.bright_volume_controll_view)
        vVolume = mBrightVolumeLayout?.findViewById(R.id.layout_volume)
        vBrightness = mBrightVolumeLayout?.findViewById(R.id.layout_brightness)
        mBrightVolumeLayout?.visibility = View.GONE
        // The slide detector is attached to the overlay itself, so slides work only while the
        // overlay is visible.
        mBrightVolumeLayout?.let { initGestureDetector(it) }
        isScaleResize = false
        addVR()
        val telephonyManager =
            getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        // An incoming ring stops playback; the listener is removed again in finish.
        telephonyManager.listen(
            phoneStateListener,
            PhoneStateListener.LISTEN_CALL_STATE
        )
        // Clearing FLAG_SECURE allows screen capture of this window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Creates the Unity player and inserts its view at index 0 of vrView, so the other children of
     * vrView draw on top of it. The 2D tutorial is offered here, before playback starts.
     */
    private fun addVR() {
        mUnityPlayer = UnityPlayer(this)
        val unityView: View = mUnityPlayer.getView()
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        val vrLayout: FrameLayout = findViewById<FrameLayout>(R.id.vrView)
        vrLayout.addView(unityView, 0, lp)
        showHelpLayout(false, true)
        initUnityGestureDetector(unityView)
    }

    fun initUnityGestureDetector(vRoot: View) {
        // A scale detector handles multi-touch, and a GestureDetector with PlayerGestureListener
        // handles single taps; one touch listener below feeds both.
        scaleDetector = ScaleGestureDetector(this, ScaleListener())
        val detector = GestureDetector(this, object : PlayerGestureListener(vRoot, true) {
            override fun onClickEvent(e: MotionEvent) {
                useHmd = GetHMDState()
                MLogger.e(" edlee onClickEvent useHmd:$useHmd")
                // In HMD mode taps never toggle the controller.
                if (useHmd) {
                    return
                }
                val vLayout = mBrightVolumeLayout
                // The controller toggles only while the slider overlay is hidden.
                if (vLayout != null && vLayout.visibility == View.GONE) {
                    if (!useHmd && mNeedCheckHmd) {
                        mNeedCheckHmd = false
                        if (isRunning()) {
                            findViewById<ImageButton>(R.id.con_btn_play).background =
                                ContextCompat.getDrawable(this@VRActivity, R.drawable.con_btn_pause)
                        } else {
                            findViewById<ImageButton>(R.id.con_btn_play).background =
                                ContextCompat.getDrawable(this@VRActivity, R.drawable.con_btn_play)
                        }
                    }
                    mUiControlLayout?.controllerToggle()
                }
            }
        })

        // Multi-touch goes to pinch zoom (FOV), single touch to the tap detector
        vRoot.setOnTouchListener { v, event ->
            if (event.pointerCount >= 2) {
                // Multi-touch events count as consumed only when the scale detector reports them
                // handled. Single-touch events always return false, so the Unity view's own
                // onTouchEvent still receives them.
                return@setOnTouchListener scaleDetector!!.onTouchEvent(event)
            }
            detector.onTouchEvent(event)
            false
        }
    }

    /**
     * Handles touches on the slider overlay: a tap hides it, slides adjust whichever slider is
     * visible, and double taps are declined.
     */
    fun initGestureDetector(vRoot: View) {
        val detector = GestureDetector(this, object : PlayerGestureListener(vRoot, true) {
            override fun onClickEvent(e: MotionEvent) {
                mBrightVolumeLayout?.visibility = View.GONE
            }


            override fun onVolumeSlide(percent: Float) {
                if (vVolume != null && vVolume!!.visibility == View.VISIBLE) volumeControllerShow(
                    percent
                )
            }

            override fun onBrightnessSlide(percent: Float) {
                if (vBrightness != null && vBrightness!!.visibility == View.VISIBLE)
                    brightnessControllerShow(percent)

            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                return false
            }
        })
        vRoot.isFocusable = true
        vRoot.isFocusableInTouchMode = true
        vRoot.setOnTouchListener { v, event ->
            if (detector.onTouchEvent(event)) return@setOnTouchListener true
            val action = event.action
            when (action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                }
                MotionEvent.ACTION_MOVE -> {
                }
                // The end of a gesture clears the baselines, so the next slide re-reads the
                // current volume and brightness.
                MotionEvent.ACTION_UP -> {
                    curVolume = -1
                    brightness = -1f
                }
                MotionEvent.ACTION_OUTSIDE -> {
                    curVolume = -1
                    brightness = -1f
                }
                MotionEvent.ACTION_CANCEL -> {
                    curVolume = -1
                    brightness = -1f
                }
            }
            false
        }
    }

    /**
     * Lifecycle callbacks run on the main thread, so the block runs at once; pausing also keeps
     * the button image in step with the player.
     */
    override fun onPause() {
        super.onPause()
        this.runOnUiThread(Runnable {
            MLogger.e(" bjj onPause")
            resumePlay(false)
        })
    }

    override fun onResume() {
        super.onResume()
        this.runOnUiThread(Runnable {
            MLogger.e(" bjj onResume")
            resumePlay(true)
        })
    }

    /**
     * Touches that no view consumed toggle the controller, again only while the slider overlay is
     * hidden.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mBrightVolumeLayout != null && mBrightVolumeLayout!!.visibility == View.GONE) {
            mUiControlLayout?.controllerToggle()
        }
        return super.onTouchEvent(event)
    }

    /**
     * Back and Escape both go through onBackPressed, which stops playback first.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                onBackPressed()
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onBackPressed() {
        stop()
        super.onBackPressed()
    }

    /**
     * With isCheck true, it schedules itself again in 500 ms through SET_PROGRESS, whose handler
     * calls it with the default true. The refresh therefore repeats until a call with false
     * removes the pending message. In both cases the bar is updated now, with 0 when there is no
     * player.
     */
    fun setProgress(isCheck: Boolean = true) {
        if (isCheck) uiHandler.sendEmptyMessageDelayed(UIHandler.SET_PROGRESS, 500) else uiHandler.removeMessages(UIHandler.SET_PROGRESS)
        mUiControlLayout?.setProgress(
            player?.getCurrentTime() ?: 0
        )
    }

    fun setMax() {
        MLogger.e(" edlee setMax")
        val max = player?.getTotalTime() ?: 0
        mUiControlLayout?.setMax(max)
    }

    /**
     * Runs posted player events on the thread that created the activity. It reaches the activity
     * through a WeakReference and drops messages once the activity is gone.
     */
    private class UIHandler(act: VRActivity) : Handler() {
        private val ref = WeakReference(act)
        override fun handleMessage(msg: Message) {
            val act = ref.get()
            if (act == null) {
                return
            } else if (msg.what != SET_PROGRESS) {
                MLogger.e(" edlee UIHandler handleMessage what:" + msg.what)
            }
            when (msg.what) {
                PREPARED_DONE -> act.onPreparedDone()
                PLAYER_END -> act.onPlayerEnded()
                SET_MAX -> {
                    MLogger.d("KJS_CHECK", "SET_MAX")
                    act.setMax()
                }
                SET_PROGRESS -> act.setProgress()
                ERROR -> act.showErrorView()
                ERROR_FROM_RECEIVER -> act.showErrorView(true)
                SHOW_BUFFERING_ERROR_POPUP -> act.showBufferingErrorDialog()
            }
        }

        /**
         * Message codes; the two negative codes are the two error routes.
         */
        companion object {
            const val PREPARED_DONE = 0
            const val PLAYER_END = 1
            const val SET_MAX = 2
            const val SET_PROGRESS = 3
            const val ERROR = -1
            const val ERROR_FROM_RECEIVER = -2
            const val SHOW_BUFFERING_ERROR_POPUP = 4
        }
    }

    /**
     * Only logs; showErrorView calls it too.
     */
    fun onPreparedDone() {
        MLogger.e(" edlee onPreparedDone")
    }

    fun onPlayerEnded() {
        stop()
    }

    /**
     * Shows the matching dialog, then makes the player_error view visible.
     */
    fun showErrorView(isReceiverError: Boolean = false) {
        MLogger.e(" edlee showErrorView isReceiverError:$isReceiverError")
        if (isReceiverError) {
            showPlayerErrorFromReceiverDialog()
        } else {
            showPlayerErrorPopup()
        }
        findViewById<View>(R.id.player_error).visibility = View.VISIBLE
        onPreparedDone()
    }

    /**
     * Generic error dialog. Example: lastError 12 gives the download-player message plus (An12).
     * If any of the three URLs is missing or empty, the message is replaced by
     * common_popup_msg_fail_player and no code is shown. OK stops playback and finishes.
     */
    fun showPlayerErrorPopup() {
        MLogger.e(" edlee showPlayerErrorPopup")
        var strMessage = getString(R.string.error_popup_msg_download_player)
        if (lastError >= 0) strMessage += "(An$lastError)"
        val url1 = mVideoInfoMap?.get(Constants.VideoInfoKey.URL1)
        val url2 = mVideoInfoMap?.get(Constants.VideoInfoKey.URL2)
        val url3 = mVideoInfoMap?.get(Constants.VideoInfoKey.URL3)
        if (url1 == null || url1 == "" || url2 == null || url2 == "" || url3 == null || url3 == "") strMessage =
            getString(R.string.common_popup_msg_fail_player)
        val dialog = BaseDialog(this, strMessage)
        val btnOk = getString(R.string.common_popup_btn_ok)
        dialog.setPositiveButton(btnOk) {
            dialog.dismiss()
            stop()
            finish()
        }
        dialog.show()
    }

    /**
     * Dialog for receiver code -55503; OK stops playback and finishes.
     */
    fun showPlayerErrorFromReceiverDialog() {
        MLogger.e(" edlee showPlayerErrorFromReceiverDialog")
        val dialog = BaseDialog(this, getString(R.string.error_popup_msg_capa))
        val btnOk = getString(R.string.common_popup_btn_ok)
        dialog.setPositiveButton(btnOk) {
            dialog.dismiss()
            stop()
            finish()
        }
        dialog.show()
    }

    /**
     * Buffering error dialog. Exit clears the count-down state and finishes. The negative button
     * counts a retry and posts this popup again after 10 seconds, unless buffering-done cancels it
     * first.
     */
    private fun showBufferingErrorDialog(){
        MLogger.e(" edlee showPlayerErrorFromReceiverDialog")
        val dialog = BaseDialog(this, getString(R.string.popup_buffering_error_msg))
        val btnOk = getString(R.string.popup_buffering_error_btn_exit)
        dialog.setPositiveButton(btnOk) {
            dialog.dismiss()
            initBufferingCountDown()
            stop()
            finish()
        }
        dialog.setNegativeButtonClickListener(
            "재시도",
            {
                mBufferingCountDown++
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(UIHandler.SHOW_BUFFERING_ERROR_POPUP), 10000)
            }
        )
        dialog.show()
    }

    //버퍼링 팝업 취소
    private fun initBufferingCountDown(){
        // Cancels a queued buffering popup, so a pending retry popup is dropped once buffering
        // ends.
        uiHandler.removeMessages(UIHandler.SHOW_BUFFERING_ERROR_POPUP)
        isBufferingCountDownRunning = false
        mBufferingCountDown = 0
        MLogger.e("isBufferingCountDownRunning:: $isBufferingCountDownRunning    mBufferingCountDown:: $mBufferingCountDown")
    }

    /**
     * Resumes or pauses the player if there is one, and always sets the play button to match: the
     * pause image while playing, the play image while paused.
     */
    private fun resumePlay(resume: Boolean) {
        if (resume) {
            player?.resume()
            findViewById<ImageButton>(R.id.con_btn_play).background =
                ContextCompat.getDrawable(this, R.drawable.con_btn_pause)
        } else {
            player?.pause()
            findViewById<ImageButton>(R.id.con_btn_play).background =
                ContextCompat.getDrawable(this, R.drawable.con_btn_play)
        }
        MLogger.e(" edlee resumePlay resume:$resume")
    }

    /**
     * Tears down in order. It stops the native player and clears the instance and static
     * references, so later OnECPEvent calls find no player or controller. It then releases the
     * surface, resets the Unity screen material and stops Unity. A recorded error map becomes the
     * activity result before finish, which ends the process.
     */
    private fun stop() {
        mCudoPlayer?.stop()
        mCudoPlayer = null
        mPlayer = null
        mUiControlLayout = null
        releaseSurface()
        ResetScreenMaterial()
        mUnityPlayer?.stop()
        mUnityPlayer = null
        if (mErrorEventTypeMap != null) {
            val intent = Intent()
            intent.putExtra("VR_PLAYER_ERROR", mErrorEventTypeMap)
            setResult(RESULT_CANCELED, intent)
        }
        finish()
    }

    /**
     * Resumes Unity and creates the player through PlayerFactory, flagged for VR. It hands the
     * player the Unity surface, registers it with Unity and wires mUiListener. It then sets up
     * Unity input and camera, chooses the screen type and starts playback on a daemon thread.
     * useHmd starts as false.
     */
    private fun initPlayer() {
        mUnityPlayer.resume()
        useHmd = false
        SetCudoUnityBridge()
        val player = PlayerFactory.getInstance(this)
        player.isVrPlay = true
        PlayerDebugSetting(this).setCudoDebugLog(player, true)
        val surface = GetSurface()
        // The class name goes in slash form, e.g. com/fensatra/musicshow/VRActivity, which is the
        // form JNI uses for class names. OnECPEvent is @JvmStatic so it is a static method of that
        // class.
        player._set_surface(
            surface, javaClass.name.replace(
                ".", "/"
            )
        )
        SetCudoPlayer(player)
        player.mUiListener = mUiListener
        mCudoPlayer = player
        mPlayer = player
        InitUnitySurface()
        useDefault3DUI(useHmd)
        SetDefaultUIGazeTime(3.0f)
        useHMD(useHmd)
        SetCameraRotaionSensitivity(0.05f)
        SetUseSwipeRotation(true)
        SetCheckUnityKeyCode(true)
        SetUseGyroRotation(true)
        val contType =
            mVideoInfoMap?.get(Constants.VideoInfoKey.CONT_TYPE) as? String ?: ""
        // Maps CONT_TYPE codes to Unity screen layouts; a missing or unknown code gets NORMAL, the
        // same as V21.
        when (contType) {
            "V23" -> SetScreenType(UnityPlayerActivity.SCREEN_TYPE.PANORAMA)
            "V21" -> SetScreenType(UnityPlayerActivity.SCREEN_TYPE.NORMAL)
            "V1S" -> SetScreenType(UnityPlayerActivity.SCREEN_TYPE.LEFTRIGHT_PLANE)
            "V1U" -> SetScreenType(UnityPlayerActivity.SCREEN_TYPE.TOPDOWN_PLANE)
            "V3S" -> SetScreenType(UnityPlayerActivity.SCREEN_TYPE.LEFTRIGHT)
            "V3U" -> SetScreenType(UnityPlayerActivity.SCREEN_TYPE.TOPDOWN)
            else -> SetScreenType(UnityPlayerActivity.SCREEN_TYPE.NORMAL)
        }
        SetPlayType(UnityPlayerActivity.PLAY_TYPE.LOCAL)

        val videoInfoMap = mVideoInfoMap
        if (videoInfoMap != null) {
            val url1: String =
                videoInfoMap[Constants.VideoInfoKey.URL1] as? String ?: ""
            if (url1.startsWith("file://")) {
                val thread = Thread {
                    // mCudoPlayer is read again on the new thread, so the start is skipped if
                    // stop() has already cleared it.
                    mCudoPlayer?.let {
                        PlayerFactory.startLocal(this@VRActivity, it, videoInfoMap)
                    }
                }
                // Daemon threads do not keep the JVM from exiting.
                thread.isDaemon = true
                thread.start()
            } else {
                val thread = Thread {
                    mCudoPlayer?.let {
                        MLogger.d(
                            "JDH",
                            "call PlayerFactory.start()"
                        )
                        PlayerFactory.start(
                            this@VRActivity,
                            it,
                            mUserDataMap!!,
                            videoInfoMap
                        )
                    }
                }
                thread.isDaemon = true
                thread.start()
            }
        }
    }

    /**
     * Starts playback only when USER_DATA was present in the intent; PlayerManager.setCarm
     * receives initPlayer as its completion callback.
     */
    override fun runPlayer() {
        MLogger.d("JDH", "runPlayer")
        mUserDataMap?.let {
            PlayerManager.setCarm(this@VRActivity, it) {
                initPlayer()
            }
        }
    }

    /**
     * Applies the base class HMD switch, then picks the FOV: 100 in HMD mode, otherwise 60, or the
     * pinched mFov once the user has pinched. Example: after pinching to 50, entering HMD gives
     * 100 and leaving HMD gives 50 again.
     */
    override fun useHMD(_use: Boolean) {
        super.useHMD(_use)
        var fov = 60.0f
        if (_use == true) {
            fov = 100.0f
        } else {
            if (isScaleResize) {
                fov = mFov
            }
        }
        MLogger.e("bjj FOV useHMD $fov ^ $mFov ^ $isScaleResize ^ $_use")
        // FOV is applied 300 ms after the HMD mode change
        uiHandler.postDelayed({
            SetFOV(
                fov
            );
        }, 300)
    }

    /**
     * Base class hook that exposes the player; it returns null before initPlayer and after stop.
     */
    override fun GetCudoPlayer(): Any? {
        return mCudoPlayer
    }

    /**
     * Immersive flags are applied again on every change of window focus, including when the user
     * returns to the window.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideSystemUI()
    }

    /**
     * Sticky immersive full screen. From API 28 the content is also laid out into the short-edge
     * display cutout.
     */
    private fun hideSystemUI() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN

    }

    /**
     * Only the ringing state acts. stop() ends playback and the process, so an incoming call
     * closes the player.
     */
    private val phoneStateListener: PhoneStateListener =
        object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                when (state) {
                    TelephonyManager.CALL_STATE_RINGING -> stop()
                    TelephonyManager.CALL_STATE_IDLE -> {}
                    TelephonyManager.CALL_STATE_OFFHOOK -> {}
                    else -> {}
                }
                super.onCallStateChanged(state, incomingNumber)
            }
        }

    fun isRunning(): Boolean {
        return player != null && player!!.isRunning()
    }

    /**
     * Returns null when there is no player; the controller's seekTo turns that into false.
     */
    fun seekPlayer(sec: Int): Boolean? {
        MLogger.e(" edlee seekTo2 sec:$sec")
        return player?.seek(sec)
    }

    // Closing the VR player also terminates the process
    override fun finish() {
        // Unregisters the call listener, finishes, then exits the process with status 0, so
        // nothing queued after this runs. The result that stop() sets was set before this point.
        val telephonyManager =
            getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        MLogger.e(" edlee finish >> call")
        super.finish()
        exitProcess(0)
    }

    companion object {
        /**
         * Static so the native callback, which has no activity instance, can reach the controller
         * and the player; stop() clears both.
         */
        var mUiControlLayout: VRPlayerControllerLayout? = null
        var mPlayer: CudoPlayer? = null
        /**
         * Main-looper handler for the one view change that OnECPEvent makes.
         */
        private val mHandler = Handler(Looper.getMainLooper())

        /**
         * Static entry point that the native player calls, using the class name passed in
         * initPlayer. wparam must be an ordinal of state, and for STATE_ERROR lparam must be an
         * ordinal of msg. Each state is forwarded to the listener of the current mPlayer, and the
         * event is dropped when there is no player.
         */
        @JvmStatic
        fun OnECPEvent(instance_num: Int, wparam: Int, lparam: Int) {
            val eventState = state.values()[wparam]
            when (eventState) {
                state.STATE_ERROR -> {
                    MLogger.v("flutter", "VR : STATE_ERROR")
                    val errorMsg: msg = msg.values()[lparam]
                    val data: PlayerError.PlayerErrorData = PlayerError.getPlayerErrorData(lparam)
                    MLogger.e("flutter", "error code = " + data.code + ", error msg = " + data.message)

                    // Defaults are ERR_ETC with an empty POOQ_MSG. The branches below overwrite
                    // STATE and, when a player exists, fill POOQ_MSG with native detail.
                    val map = HashMap<String, Any?>()
                    map[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_ETC.value
                    map[Constants.PlayerEvent.CODE] = data.code
                    map[Constants.PlayerEvent.MESSAGE] = data.message
                    map[Constants.PlayerEvent.POOQ_MSG] = ""
                    when (errorMsg) {
                        // ERR_WRONGSTATE and ERR_NONE are not reported at all.
                        msg.ERR_WRONGSTATE, msg.ERR_NONE -> return
                        msg.ERR_FROM_DRM -> {
                            MLogger.e("flutter", "ERR_FROM_DRM")
                            map[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_FROM_DRM.value
                            if (mPlayer != null) {
                                val code: DrmError.ErrorData =
                                    DrmError.getErrorCode(
                                        mPlayer!!._get_drm_error()
                                    )
                                MLogger.e("flutter", "pooqMsg = " + code.code)
                                map[Constants.PlayerEvent.POOQ_MSG] = code.code
                            }
                        }
                        msg.ERR_FROM_RECEIVER -> {
                            MLogger.e("flutter", "ERR_FROM_RECEIVER")
                            map[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_FROM_RECEIVER.value
                            if (mPlayer != null) {
                                val receiverError: player.ReceiverError = player.ReceiverError();
                                mPlayer!!._hls_get_lasterror(
                                    receiverError
                                )
                                // Codes -50001 and -50004 are not logged, but the server URL is
                                // still stored for every receiver error.
                                if (receiverError.error != -50001 &&
                                    receiverError.error != -50004
                                ) {
                                    MLogger.e(
                                        "flutter", "receiverError.error = " +
                                            receiverError.error
                                    )
                                }
                                MLogger.e("flutter", "pooqMsg = " + receiverError.server_url)
                                map[Constants.PlayerEvent.POOQ_MSG] = receiverError.server_url
                            }
                        }
                        msg.ERR_FROMDECODER -> {
                            MLogger.e("flutter", "ERR_FROMDECODER")
                            map[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_FROMDECODER.value
                            if (mPlayer != null) {
                                val code = mPlayer!!._get_decoder_error()
                                MLogger.e("flutter", "pooqMsg = $code")
                                map[Constants.PlayerEvent.POOQ_MSG] = code.toString()
                            }
                        }
                        msg.ERR_INITDECODER -> {
                            MLogger.e("flutter", "ERR_INITDECODER")
                            map[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_INITDECODER.value
                        }
                        else -> {
                            MLogger.e("flutter", "else ERROR")
                            map[Constants.PlayerEvent.STATE] = PlayerFactory.PleyerEventType.ERR_ETC.value
                        }
                    }
                    // Delivered to onPlayerError, which only stores the map; stop() later returns
                    // it to the caller.
                    mPlayer?.mUiListener?.onPlayerError(map)
                }
                state.STATE_PREPARE_DONE -> {
                    MLogger.v("flutter", "VR : STATE_PREPARE_DONE")
                    mPlayer?.mUiListener?.onPreparedDone()
                }
                state.STATE_SEEK_DONE -> {
                    MLogger.v("flutter", "VR : STATE_SEEK_DONE")
                    mPlayer?.mUiListener?.seekDone()
                    // Posted to the main looper so the controller view changes on the UI thread,
                    // whichever thread delivers the event.
                    mHandler.post{ mUiControlLayout?.controllerHide() }
                }
                state.STATE_STOP -> {
                    MLogger.v("flutter", "VR : STATE_STOP")
                    // A stop event ends the activity through PLAYER_END.
                    mPlayer?.mUiListener?.onStop()
                }
                state.STATE_VRENDER_START -> {
                    MLogger.v("flutter", "VR : STATE_VRENDER_START")
                    mPlayer?.mUiListener?.onPlay()
                }
                state.STATE_BUFFERING -> {
                    MLogger.v("flutter", "VR : STATE_BUFFERING")
                    mPlayer?.mUiListener?.onBuffering()
                }
                state.STATE_BUFFERING_DONE -> {
                    MLogger.v("flutter", "VR : STATE_BUFFERING_DONE")
                    // Buffering done reaches initBufferingCountDown, which cancels any pending
                    // buffering popup.
                    mPlayer?.mUiListener?.onBufferingDone()
                }
                else -> {}
            }
        }
    }
}
