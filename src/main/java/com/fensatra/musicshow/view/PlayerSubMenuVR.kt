/*
 * Builds the VR player's controller menu with four rows (brightness, volume, dizziness help and
 * usage guide), each of which hides the panel and then forwards the tap to the MenuClickListener
 * set through setListener. With no listener set, a tap still hides the panel and nothing else
 * happens. Rows appear in the order of the addCommonMenuItem calls.
 */
package com.fensatra.musicshow.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.fensatra.musicshow.R
import com.fensatra.musicshow.controller.OnSingleClickListener

/**
 * 설정 플레이어에 컨트로러 메뉴 설정
 */

class PlayerSubMenuVR @JvmOverloads constructor(
    c : Context,
    attrs : AttributeSet? = null,
    defStyleAttr: Int = 0
) : PlayerSubMenu(c, attrs, defStyleAttr) {

    companion object {
        private const val BRIGHT = "controller_menu_item_bright"                // 화면밝기조절
        private const val VOLUME = "controller_menu_item_volume"                // 볼륨조절
        private const val HELP = "controller_menu_item_help"                    // 어지러움 도움말
    }

    private var mMenuListener: MenuClickListener? = null

    //VR 전용 메뉴 클릭 리스너
    interface MenuClickListener {
        /**
         * Each callback has an empty default body, so an implementer overrides only the items it
         * handles.
         */
        fun itemClickBright() {}
        fun itemClickVolume() {}
        fun itemClickHelp() {}
        fun itemClickUsage() {}
    }

    fun setListener(listener: MenuClickListener) {
        mMenuListener = listener
    }

    /**
     * Called from the base class init block; the click handlers read mMenuListener only when
     * tapped, so a listener set after construction is used.
     */
    override fun initMenuItems() {
        addCommonMenuItem(BRIGHT, R.string.controller_menu_item_bright, object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                visibility = GONE
                mMenuListener?.let {
                    it.itemClickBright()
                }
            }
        })
        addCommonMenuItem(VOLUME, R.string.controller_menu_item_volume, object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                visibility = GONE
                mMenuListener?.let {
                    it.itemClickVolume()
                }
            }
        })
        addCommonMenuItem(HELP, R.string.controller_menu_item_help, object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                visibility = GONE
                mMenuListener?.let {
                    it.itemClickHelp()
                }
            }
        })
        // Uses the base class USAGE tag but a VR-specific label string.
        addCommonMenuItem(USAGE, R.string.usage_info_title_vr, object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                visibility = GONE
                mMenuListener?.let {
                    it.itemClickUsage()
                }
            }
        })
    }
}
