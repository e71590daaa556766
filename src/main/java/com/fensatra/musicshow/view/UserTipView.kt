/*
 * Shows an in-player help overlay with a main page of up to nine tip boxes and a detail page for
 * one tip, switching between them by toggling the visibility of two child layouts. setTitleArea
 * fills the boxes and records the main-page title. A box tap reads that box's resIndex and uses it
 * to look up the detail title, postfix and image. The back button steps from the detail page to
 * the main page, or hides the whole view from the main page; close always resets to the main page
 * before hiding. Both hide paths then tell the player listener through hideUserTip.
 */
package com.fensatra.musicshow.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.fensatra.musicshow.R
import com.fensatra.musicshow.controller.ActvityActionListener

class UserTipView @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(c, attrs, defStyleAttr) {
    /**
     * Receives hideUserTip whenever the back or close button hides this overlay; while it is null
     * the view just hides itself.
     */
    private var mPlayerListner: FullUiClickListener? = null
    fun setPlayerListner(listener: FullUiClickListener?) {
        this.mPlayerListner = listener
    }

    private var mMainActionListener: ActvityActionListener? = null
    fun setMainActionListner(listener: ActvityActionListener?) {
        this.mMainActionListener = listener
    }
    /**
     * The ordinals serve as indexes into the tip string and image arrays, so entry order must
     * match the array order in resources; for example, HMD has ordinal 15.
     */
    enum class UserTipMenu {
        SLOWMODE,       //슬로우모드
        MEMBER,         //멤버
        CAMERA,         //카메라
        MOVE10SEC,      //10초 이동
        POPUPPLAY,      //팝업재생
        JUMP,           //점프
        HEART,          //하트
        ROTATE,         //회전
        AUTONEXT,       //자동전환
        REPLAY,         //다시보기
        CHAT,           //채팅
        VOTE,           //투표
        ALARM,          //알림
        UHD4K,          //UHD/4K
        VR,             //VR
        HMD             //HMD
    }
    /**
     * Holds the grid of tip boxes; exactly one of it and subLayout is meant to be visible while
     * the overlay is shown.
     */
    private var mainLayout: RelativeLayout? = null
    private var subLayout: ScrollView? = null

    private var conBtnBack: ImageButton? = null
    private var conBtnClose: ImageButton? = null
    private var conTextTitle: TextView? = null

    private var usertipBtn1: UserTipViewBox? = null
    private var usertipBtn2: UserTipViewBox? = null
    private var usertipBtn3: UserTipViewBox? = null
    private var usertipBtn4: UserTipViewBox? = null
    private var usertipBtn5: UserTipViewBox? = null
    private var usertipBtn6: UserTipViewBox? = null
    private var usertipBtn7: UserTipViewBox? = null
    private var usertipBtn8: UserTipViewBox? = null
    private var usertipBtn9: UserTipViewBox? = null
    /**
     * Main-page title saved by setTitleArea, restored when leaving the detail page; it stays null
     * until setTitleArea has run.
     */
    private var mainTitle: String?= null

    // Opens the detail page of the tapped tip box
    private val mClickListener = View.OnClickListener {
        // A box that never got setResource has a null resIndex and falls back to index 0, the
        // SLOWMODE slot.
        val index :Int = (it as UserTipViewBox).resIndex ?: 0
        // The title and its postfix arrays are indexed in parallel, so both must have at least as
        // many entries as the largest index used.
        conTextTitle?.text = context.resources.getStringArray(R.array.user_tip_title)[index]+
                context.resources.getStringArray(R.array.user_tip_title_postfix)[index]
        // The typed array is read for one resource id and then recycled at once, because it must
        // not be used after recycle; a missing id yields 0.
        val images = resources.obtainTypedArray(R.array.user_tip_image)
        findViewById<ImageView>(R.id.sub_img)?.setImageResource(images.getResourceId(index, 0))
        images.recycle()
        mainLayout?.visibility = View.GONE
        subLayout?.visibility = View.VISIBLE

    }

    init {
        LayoutInflater.from(context).inflate(R.layout.content_user_tip_view, this, true)

        mainLayout = findViewById(R.id.main_layout)
        subLayout = findViewById(R.id.sub_layout)

        conBtnBack = findViewById(R.id.con_user_tip_btn_back)
        conBtnClose = findViewById(R.id.con_user_tip_btn_close)

        conTextTitle = findViewById(R.id.con_user_tip_text_title)

        usertipBtn1 = findViewById(R.id.usertip_btn_1)
        usertipBtn2 = findViewById(R.id.usertip_btn_2)
        usertipBtn3 = findViewById(R.id.usertip_btn_3)
        usertipBtn4 = findViewById(R.id.usertip_btn_4)
        usertipBtn5 = findViewById(R.id.usertip_btn_5)
        usertipBtn6 = findViewById(R.id.usertip_btn_6)
        usertipBtn7 = findViewById(R.id.usertip_btn_7)
        usertipBtn8 = findViewById(R.id.usertip_btn_8)
        usertipBtn9 = findViewById(R.id.usertip_btn_9)

        usertipBtn1?.setOnClickListener(mClickListener)
        usertipBtn2?.setOnClickListener(mClickListener)
        usertipBtn3?.setOnClickListener(mClickListener)
        usertipBtn4?.setOnClickListener(mClickListener)
        usertipBtn5?.setOnClickListener(mClickListener)
        usertipBtn6?.setOnClickListener(mClickListener)
        usertipBtn7?.setOnClickListener(mClickListener)
        usertipBtn8?.setOnClickListener(mClickListener)
        usertipBtn9?.setOnClickListener(mClickListener)

        conBtnBack?.setOnClickListener {
            // Back works in two levels: from the detail page it returns to the grid, and only from
            // the grid does it close the overlay.
            if(subLayout?.visibility == View.VISIBLE) {
                conTextTitle?.text = mainTitle
                mainLayout?.visibility = View.VISIBLE
                // Resetting the scroll makes the next detail page open at its top rather than
                // where the last one was left.
                subLayout?.scrollTo(0,0)
                subLayout?.visibility = View.GONE
            }
            else
            {
                visibility = View.GONE
                mPlayerListner?.hideUserTip()
            }
        }
        // Close restores the grid state before hiding, so the next time the overlay is shown it
        // opens on the main page.
        conBtnClose?.setOnClickListener {
            conTextTitle?.text = mainTitle
            mainLayout?.visibility = View.VISIBLE
            subLayout?.scrollTo(0,0)
            subLayout?.visibility = View.GONE
            visibility = View.GONE
            mPlayerListner?.hideUserTip()
        }
    }

    fun setTitleArea(isLive: Boolean, isUHD: Boolean, isVR: Boolean)
    {
        // All nine boxes are made visible first because an earlier VR call may have hidden boxes 3
        // to 9.
        usertipBtn1?.visibility = View.VISIBLE
        usertipBtn2?.visibility = View.VISIBLE
        usertipBtn3?.visibility = View.VISIBLE
        usertipBtn4?.visibility = View.VISIBLE
        usertipBtn5?.visibility = View.VISIBLE
        usertipBtn6?.visibility = View.VISIBLE
        usertipBtn7?.visibility = View.VISIBLE
        usertipBtn8?.visibility = View.VISIBLE
        usertipBtn9?.visibility = View.VISIBLE
        // Only the VR case sets a title and box contents here; in that case boxes 1 and 2 show the
        // VR and HMD tips (ordinals 14 and 15).
        if(isVR) {
            conTextTitle?.text = context.getString(R.string.usage_info_title_vr)
            usertipBtn1?.setResource(UserTipMenu.VR.ordinal)
            usertipBtn2?.setResource(UserTipMenu.HMD.ordinal)
            usertipBtn3?.visibility = View.INVISIBLE
            usertipBtn4?.visibility = View.INVISIBLE
            usertipBtn5?.visibility = View.INVISIBLE
            usertipBtn6?.visibility = View.INVISIBLE
            usertipBtn7?.visibility = View.INVISIBLE
            usertipBtn8?.visibility = View.INVISIBLE
            usertipBtn9?.visibility = View.INVISIBLE

        }
        // The title is captured after any change above, so back and close restore whichever title
        // this call left showing.
        mainTitle = conTextTitle?.text.toString()
    }
}
