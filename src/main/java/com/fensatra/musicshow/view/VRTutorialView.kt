package com.fensatra.musicshow.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * VR 튜토리얼 화면의 공통 부모. 닫힐 때 mListener 에 알린다.
 */
open class VRTutorialView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    FrameLayout(context, attrs, defStyleAttr) {

    interface Close {
        fun onClose()
    }

    protected var mListener: Close? = null

    fun setListener(listener: Close?) {
        mListener = listener
    }
}
