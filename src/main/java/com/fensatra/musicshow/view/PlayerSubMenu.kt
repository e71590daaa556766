/*
 * Provides a base overlay panel for player controller menus: it inflates a shared layout into
 * itself, makes the back button and the panel's own root hide it, and then asks the subclass to
 * fill the body list through initMenuItems. Subclasses call addCommonMenuItem once per entry,
 * which inflates a row, tags it with the given id and appends it to vBody, so findViewWithTag can
 * find it later. initMenuItems runs inside this class's init block, so it executes before any
 * property initializers of the subclass.
 */
package com.fensatra.musicshow.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.fensatra.musicshow.R
import com.fensatra.musicshow.controller.OnSingleClickListener

/**
 * 설정 플레이어에 컨트로러 메뉴 설정
 */

abstract class PlayerSubMenu @JvmOverloads constructor(
    c : Context,
    attrs : AttributeSet?  = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(c, attrs, defStyleAttr) {

    companion object {
        /**
         * Public so subclasses can give their usage-guide row this same tag.
         */
        const val USAGE = "controller_menu_item_usage"            // 사용안내
        private const val CROP_SCREEN = "controller_menu_item_crop_fullscreen"    // 화면가득채우기 켬
        private const val POPUP_PLAYER = "controller_menu_item_popup_player"    // 팝업 플레이어
        private const val SHARE = "controller_menu_item_share"    // 공유하기
    }

    /**
     * Container that receives the menu rows; if the layout has no layout_body it stays null, and
     * then addCommonMenuItem adds nothing and findViewWithTag returns null.
     */
    var vBody : LinearLayout? = null

    private var vCropFullScreenOn: TextView? = null
    private var vCropFullScreenOff: TextView? = null

    var mFullPlayerListener : FullUiClickListener? = null

    init {
        // With attachToRoot true the layout is added to this view and v is this view itself, so
        // the lookups below search its children.
        val v = LayoutInflater.from(context).inflate(R.layout.controller_menu_common, this, true)

        vBody = v.findViewById(R.id.layout_body)
        // 뒤로가기(플레이어 축소옵션)
        v.findViewById<View>(R.id.con_btn_playmenu)?.setOnClickListener(object : OnSingleClickListener(){
            override fun onSingleClick(v: View) {
                visibility = View.GONE
            }
        })

        // 뒤 dimd 영역 클릭 막기 및 서브 메뉴 창 제거
        v.setOnClickListener(object : OnSingleClickListener(){
            // A tap anywhere on the panel outside a row hides it, because each row has its own
            // click listener.
            override fun onSingleClick(v: View) {
                visibility = GONE
            }
        })

        initMenuItems()
    }

    abstract fun initMenuItems()

    fun setFullPlayerListener(listener: FullUiClickListener?){
        mFullPlayerListener = listener
    }
    fun findViewWithTag(tag: String): View? {
        return vBody?.findViewWithTag(tag)
    }

    /**
     * id를 태그로, menuTextRes를 문구로 하는 메뉴 항목을 만들어 목록에 추가.
     */
    fun addCommonMenuItem(id: String, menuTextRes: Int, listener: OnSingleClickListener) {
        vBody?.let { viewGroup ->
            val inflater = LayoutInflater.from(context)
            // attachToRoot is false so the row gets layout params from viewGroup but is only added
            // by the explicit addView below.
            val view = inflater.inflate(
                R.layout.item_controller_menu,
                viewGroup,
                false
            )
            // findViewWithTag relies on this tag; with duplicate ids it returns only the first
            // matching row.
            view.tag = id
            val titleTxtView = view.findViewById<TextView>(R.id.menu_item_text)
            titleTxtView.text = context.getText(menuTextRes)
            view.setOnClickListener(listener)
            viewGroup.addView(view)
        }
    }
}
