/*
 * Renders one tappable tip tile with an icon and up to two text lines, inflated from its own
 * layout. setResource fills the icon and first line from shared resource arrays and records the
 * index. The parent overlay later reads that index to open the matching detail page. The other
 * setters change the text or icon directly and leave resIndex as it was.
 */
package com.fensatra.musicshow.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.fensatra.musicshow.R

class UserTipViewBox @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(c, attrs, defStyleAttr) {

    /**
     * Stays null until setResource runs, and the overlay's click handler then treats the tile as
     * index 0.
     */
    var resIndex: Int ?= null
    private var box_icon: ImageView? = null
    private var box_title1: TextView? = null
    private var box_title2: TextView? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.content_user_tip_view_box, this, true)

        box_icon = findViewById(R.id.box_icon)
        box_title1 = findViewById(R.id.box_title1)
        box_title2 = findViewById(R.id.box_title2)
    }

    fun setResource(index: Int) {
        resIndex = index
        // The index must be within both the title array and the icon array, which are indexed in
        // parallel.
        box_title1?.text = context.resources.getStringArray(R.array.user_tip_title)[index]
        val icons = context.resources.obtainTypedArray(R.array.user_tip_icon)
        // The icon is set as the background rather than the image source; an icon slot with no
        // resource yields id 0.
        box_icon?.setBackgroundResource(icons.getResourceId(index, 0))
        icons.recycle()
    }

    fun setBoxTitle(str: String) {
        box_title1?.text = str

    }

    fun setBoxSubTitle(str: String) {
        box_title2?.text = str
    }

    fun setBoxIcon(res: Int) {
        box_icon?.setBackgroundResource(res)

    }
}
