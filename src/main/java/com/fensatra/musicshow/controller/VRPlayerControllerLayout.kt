/*
 * Implements the VR player's on-screen controller as an overlay that toggles when tapped and hides
 * itself again after a timeout. The init block inflates the full controller into a full-size frame
 * and wires its buttons to a single click listener, which forwards actions to
 * VRActivity.VRUIClickListener. Showing the controller sends a delayed fade-out message to
 * mHandler, and any later show, seek preview or hide cancels or restarts that timer. The seek bar
 * listener is installed only by setMax, and isSeeking is shared between that listener and
 * setProgress so playback updates do not move the thumb during a drag.
 */
package com.fensatra.musicshow.controller

import android.content.Context
import android.os.Build
import android.os.Handler
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fensatra.musicshow.R
import com.fensatra.musicshow.VRActivity
import com.fensatra.musicshow.utilities.MLogger
import com.fensatra.musicshow.view.PlayerSubMenuVR
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class VRPlayerControllerLayout @JvmOverloads constructor(
        c: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
): ConstraintLayout(c, attrs, defStyleAttr) {

    // -----------------------------------------------------
    // Variable
    // -----------------------------------------------------
    private var vController: View? = null
    /**
     * Its tag holds a Boolean set by setTitleArea (true for on-demand, false for live), and
     * controllerShow and setMiddleAreaVisibility show the button only when it is true. A null tag,
     * before setTitleArea runs, keeps the button hidden.
     */
    private var vPlayBtn: View? = null
    internal var mControllerClickListener: VRActivity.VRUIClickListener? = null
    /**
     * Holds only vController here; showControllerAndOtherHide hides every other entry in this
     * list.
     */
    val mControllerList: ArrayList<View> = ArrayList()
    /**
     * Delay in milliseconds (10 s) before the fade-out message hides the controller.
     */
    private val defaultTimeout: Long = 10000
    /**
     * Full-size frame added first in init; tapping it calls controllerToggle.
     */
    private val vRootContainer: ViewGroup = FrameLayout(context)
    private var vTimeListList: RecyclerView? = null
    private var mControllerStatus: VRActivity.ControllerStatus? = null
    private var mControllMenuLayout: PlayerSubMenuVR? = null
    /**
     * True from touch start to touch stop on the seek bar; setProgress ignores updates while it is
     * set.
     */
    private var isSeeking = false
    private var isLive = false

    /**
     * Both message codes map to show or hide, and returning true marks the message as handled.
     */
    private val mHandler: Handler = Handler {
        when(it.what) {
            VRPlayerControllerLayout.SHOW_CONTROLLER    -> {
                controllerShow()
            }
            VRPlayerControllerLayout.FADE_OUT_CONTROLLER -> {
                controllerHide()
            }
        }
        return@Handler true
    }

    // -----------------------------------------------------
    // Methods
    // -----------------------------------------------------
    fun setTitleArea(title: String, isLive: Boolean, badgeType: String?) {
        this.isLive = isLive
        findViewById<TextView>(R.id.con_text_title).text = title

        if(isLive) {
            findViewById<View>(R.id.group_live_tag).visibility = View.VISIBLE
            findViewById<View>(R.id.group_bottom).visibility = View.GONE
            // A false tag keeps the play/pause button hidden for live streams, since
            // controllerShow checks for true.
            vPlayBtn?.tag = false
        } else {
            findViewById<View>(R.id.group_live_tag).visibility = View.GONE
            findViewById<View>(R.id.group_bottom).visibility = View.VISIBLE
            vPlayBtn?.tag = true
        }

        // An unknown or null badge type gives -1, which hides the second tag image.
        val resID: Int = when(badgeType) {
            "2D180VR"    -> R.drawable.con_tag_2dvr
            "3D180VR"    -> R.drawable.con_tag_3dvr
            "5G_3DVR"    -> R.drawable.con_tag_5g_3dvr

            else -> -1
        }

        val imgSecondTag: ImageView = findViewById(R.id.con_img_second_tag)
        if(resID != -1) {
            // The theme-aware getDrawable overload exists from API 21; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imgSecondTag.setImageDrawable(resources.getDrawable(resID, context.theme))
            } else {
                imgSecondTag.setImageDrawable(resources.getDrawable(resID))
            }
            imgSecondTag.visibility = View.VISIBLE
        } else {
            imgSecondTag.visibility = View.GONE
        }

        // The badge container is shown if any of the three tag images is visible. Only the second
        // tag is set in this method, so the other two keep whatever visibility they already have.
        findViewById<View>(R.id.con_layout_title_badge).visibility =
            if (findViewById<ImageView>(R.id.con_img_live_tag).visibility == View.VISIBLE
                || findViewById<ImageView>(R.id.con_img_type_tag).visibility == View.VISIBLE
                || findViewById<ImageView>(R.id.con_img_second_tag).visibility == View.VISIBLE
            ) View.VISIBLE else View.GONE
    }

    // Set Listener
    fun setControllerClickListener(listener: VRActivity.VRUIClickListener?) {
        mControllerClickListener = listener
    }

    // Controller ON/OFF
    fun controllerToggle() {
        // A null vController counts as not visible, so the toggle shows it.
        if (vController?.visibility != View.VISIBLE
        ) {
            controllerShow()
        } else {
            controllerHide()
        }
    }

    fun controllerHideDelayed() {
        // Removing the pending message first makes each call restart a full 10 s countdown instead
        // of queueing several fades.
        mHandler.removeMessages(FADE_OUT_CONTROLLER)
        mHandler.sendEmptyMessageDelayed(FADE_OUT_CONTROLLER, defaultTimeout)
    }

    /**
     * init passes false so the first hide happens without a transition.
     */
    fun controllerHide(isAnim: Boolean = true) {
        if (isAnim) TransitionManager.beginDelayedTransition(this)
        vController?.visibility = View.GONE
        findViewById<View>(R.id.con_text_seek_time)?.visibility = View.GONE
        vTimeListList?.visibility = View.GONE
        mControllerStatus?.controllerHide()
        // Cancels any pending fade, because the controller is already hidden.
        mHandler.removeMessages(FADE_OUT_CONTROLLER)
    }

    // Hides every other controller and shows the given one.
    private fun showControllerAndOtherHide(view: View?) {
        for (controller in mControllerList) {
            if (controller != view) controller?.visibility = View.GONE
        }
        // The transition runs only when the target was not already visible, so repeated calls do
        // not animate again.
        if (view?.visibility != View.VISIBLE) {
            TransitionManager.beginDelayedTransition(this)
            view?.visibility = View.VISIBLE
        }
    }

    fun controllerShow() {
        showControllerAndOtherHide(vController)
        // The icon reflects the current state: a running player shows the pause image.
        if (vPlayBtn?.tag == true) {
            vPlayBtn?.visibility = View.VISIBLE
            if (mControllerClickListener?.isRunning() == true) {
                vPlayBtn?.background = ContextCompat.getDrawable(context, R.drawable.con_btn_pause)
            } else {
                vPlayBtn?.background = ContextCompat.getDrawable(context, R.drawable.con_btn_play)
            }
        } else {
            vPlayBtn?.visibility = View.GONE
        }
        // Every show re-arms the auto-hide timer.
        controllerHideDelayed()
        mControllerStatus?.controllerShow()
    }

    /**
     * Max is in seconds, for example 3725 sets the end label to "01:02:05". Each call replaces the
     * seek listener, so user seeking works only after this has been called.
     */
    fun setMax(max: Int) {
        findViewById<SeekBar>(R.id.con_seekbar).run {
            setMax(max)
            this@VRPlayerControllerLayout.findViewById<TextView>(R.id.con_text_end_time).text = getTimeFromSec(max)
            MLogger.d("KJS_CHECK", "setMax")

            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    MLogger.d("KJS_CHECK", "onProgressChanged")

                    // Programmatic updates arrive only while not seeking, so the preview label
                    // appears only during a user drag.
                    if (isSeeking) {
                        MLogger.d("KJS_CHECK", "onProgressChanged2")
                        showSeekTimeToast(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    MLogger.d("KJS_CHECK", "onStartTrackingTouch")
                    isSeeking = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    MLogger.d("KJS_CHECK", "onStopTrackingTouch")
                    // Cleared before setProgress so that call is not skipped and the current-time
                    // label moves to the released position.
                    isSeeking = false
                    seekBar?.run {
                        val seekTo = seekBar.progress
                        MLogger.d("KJS_CHECK", "onStopTrackingTouch2")
                        this@VRPlayerControllerLayout.setProgress(seekTo)
                        // The listener receives the released position in seconds, the same unit as
                        // setMax.
                        mControllerClickListener?.seekTo(seekTo)
                    }
                }
            })
        }
    }

    fun setProgress(progress: Int) {
        // During a drag, playback ticks are dropped so they do not pull the thumb away from the
        // user's finger.
        if (!isSeeking) {
            findViewById<SeekBar>(R.id.con_seekbar).setProgress(progress)
            findViewById<TextView>(R.id.con_text_current_time).text = getTimeFromSec(progress)
        }
    }

    /**
     * Keeps the controller visible and swaps the play button for the seek-time label. The button
     * comes back on the next controllerShow.
     */
    fun showSeekTimeToast(progress: Int) {
        showControllerAndOtherHide(vController)
        setMiddleAreaVisibility(View.GONE)
        findViewById<TextView>(R.id.con_text_seek_time)?.run {
            text = getTimeFromSec(progress)
            visibility = View.VISIBLE
        }
        controllerHideDelayed()
    }

    private fun setMiddleAreaVisibility(visibility: Int) {
        // The tag check keeps the play button hidden for live content whatever visibility is
        // passed.
        if(vPlayBtn?.tag == true) vPlayBtn?.visibility = visibility
    }

    private val mControlClickListener: OnSingleClickListener = object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                when (v.id) {
                    R.id.con_btn_back   -> mControllerClickListener?.moveToBack()

                    R.id.con_btn_playmenu-> {
                        mControllerClickListener?.showControllerMenu()
                        controllerHide()
                    }

                    // The icon is chosen from the state before toggling (running shows play,
                    // because it is about to pause). controllerShow then reads isRunning again and
                    // sets the icon once more.
                    R.id.con_btn_play   -> {
                        if (mControllerClickListener?.isRunning() == true) {
                            v.background = ContextCompat.getDrawable(context, R.drawable.con_btn_play)
                        } else {
                            v.background = ContextCompat.getDrawable(context, R.drawable.con_btn_pause)
                        }
                        mControllerClickListener?.togglePlayPause()
                        controllerShow()
                    }

                    R.id.con_btn_3dvr   -> {
                        mControllerClickListener?.toggleHmdMode()
                        controllerHide()
                    }
                }
            }
        }
    // -----------------------------------------------------
    // Method for Initializing
    // -----------------------------------------------------
    init {
        // mControlClickListener is declared above this block, so it is already initialised when
        // the buttons are wired here.
        addView(vRootContainer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        vRootContainer.setOnClickListener { controllerToggle() }

        // Full Controller
        vController = LayoutInflater.from(context).inflate(R.layout.player_full_controller, vRootContainer, true)
        // With attachToRoot true, inflate returns vRootContainer itself, so vController and this
        // list entry are that container, and show/hide act on the whole frame.
        mControllerList.add(vController!!)

        // Full Controller Layout - Play Pause
        vPlayBtn = findViewById(R.id.con_btn_play)
        vPlayBtn?.let {
            it.setOnClickListener(mControlClickListener)
        }

        // Full Controller Layout - PlayMenu
        findViewById<View>(R.id.con_btn_playmenu).setOnClickListener(mControlClickListener)

        // Full Controller Layout - Back
        findViewById<View>(R.id.con_btn_back).setOnClickListener(mControlClickListener)

        //3D VR
        findViewById<View>(R.id.con_btn_3dvr).visibility = View.VISIBLE
        findViewById<View>(R.id.con_btn_3dvr).setOnClickListener(mControlClickListener)

        // mControllerStatus is still null at this point, so no status callback fires for the
        // initial hide.
        controllerHide(false)
    }

    fun setControllerStatusListsner(controllerStatus: VRActivity.ControllerStatus) {
        mControllerStatus = controllerStatus
    }

    /**
     * Converts seconds to HH:mm:ss using UTC so no local offset is added, for example 3725 gives
     * "01:02:05". Hours wrap at 24, so 90000 gives "01:00:00".
     */
    fun getTimeFromSec(sec: Int): String {
        val date = Date((sec * 1000).toLong())
        val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return formatter.format(date)
    }

    companion object {
        /**
         * Message codes handled by mHandler.
         */
        const val SHOW_CONTROLLER = 1
        const val FADE_OUT_CONTROLLER = 2
    }
}
