/*
 * Drops any click that comes within 1000 ms of the last accepted one, and passes accepted clicks
 * to onSingleClick.
 */
package com.fensatra.musicshow.controller

import android.os.SystemClock
import android.view.View
import android.widget.CheckBox

abstract class OnSingleClickListener: View.OnClickListener {
    companion object {
        // 중복 클릭 방지 시간 설정
        private const val MIN_CLICK_INTERVAL: Long = 1000
        /**
         * Kept in the companion, so every instance shares one timestamp, and a click on one view
         * blocks clicks on any other.
         */
        private var mLastClickTime: Long = 0
    }

    override fun onClick(v: View?) {
        v ?: return
        val currentClickTime = SystemClock.uptimeMillis()
        val elapsedTime = currentClickTime - mLastClickTime

        // Example: last accepted at 5000 ms, a click at 5800 is dropped, one at 6001 passes.
        if (elapsedTime <= MIN_CLICK_INTERVAL) {
            // 중복 클릭 시 체크박스의 체크 상태를 되돌린다
            (v as? CheckBox)?.let {
                it.isChecked = !it.isChecked
            }

            return
        }

        mLastClickTime = currentClickTime
        onSingleClick(v)
    }

    abstract fun onSingleClick(v: View)
}
