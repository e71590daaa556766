/*
 * Shows the 2D VR tutorial overlay by inflating its layout into this view and tying a "don't show
 * again" box to the stored SHOW_2DVR_TUTORIAL flag, which counts as true when unset. The start
 * button saves the box's inverted state, hides the view and then calls the listener's onClose, if
 * a listener is set.
 */
package com.fensatra.musicshow.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import com.fensatra.musicshow.R
import com.fensatra.musicshow.utilities.Cmd
import com.fensatra.musicshow.utilities.getPreference
import com.fensatra.musicshow.utilities.setPreference
import com.fensatra.musicshow.view.VRTutorialView

class VR2dTutorial @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                             defStyleAttr: Int = 0) : VRTutorialView(context, attrs, defStyleAttr) {

    init {
        // Attaching to this view lets the later findViewById calls find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.content_2d_vr_info, this, true)

        // A checked box means the tutorial is not shown again
        findViewById<CheckBox>(R.id.con_checkbox_show).isChecked = !getPreference(context, Cmd.SHOW_2DVR_TUTORIAL, true)

        this.findViewById<TextView>(R.id.con_btn_start).setOnClickListener {
            // A checked box stores false, so the next construction reads false and shows the box
            // checked again.
            setPreference(context, Cmd.SHOW_2DVR_TUTORIAL, !findViewById<CheckBox>(R.id.con_checkbox_show).isChecked)
            visibility = android.view.View.GONE
            mListener?.onClose()
        }

    }

    fun setCheckBoxVisible(isShow: Boolean) {
        // Only the box is toggled; GONE also removes its layout space.
        if (isShow) {
            findViewById<CheckBox>(R.id.con_checkbox_show)?.visibility = android.view.View.VISIBLE
        } else {
            findViewById<CheckBox>(R.id.con_checkbox_show)?.visibility = android.view.View.GONE
        }
    }
}
