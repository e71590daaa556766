/*
 * Shows a dialog with no title, a transparent background, an OK button and an optional cancel
 * button. Callers set the message, optional styled text, labels and listeners before the dialog is
 * first shown, because onCreate reads them once to build the views from dialog_common. Each button
 * runs its listener, if there is one, and then dismisses the dialog. A back press gets the
 * dialog's default handling first, and BackPressListener is told afterwards.
 */
package com.fensatra.musicshow.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.fensatra.musicshow.R

class BaseDialog(context: Context, private val message: String) : Dialog(context) {
    /**
     * 확인/취소 클릭이벤트
     */
    private var positive: View.OnClickListener? = null
        set(value) { field = value }
    private var negative: View.OnClickListener? = null
        set(value) { field = value }
    /**
     * Read only in onCreate, so changing it after the first show does not change back-key
     * cancelling.
     */
    var defaultCancelable = false
    /**
     * When set, replaces the plain message in the text view.
     */
    var mSpannableString:SpannableString? = null
    /**
     * An empty label keeps the button text from the layout.
     */
    private var textPositive : String = ""
    private var textNegative : String = ""

    var mBackPressListener: BackPressListener? = null
        set(value) { field = value }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //타이틀 제거
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        //다이얼로그 배경 투명
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        //디폴트로 백키같은거로 종료되는지 설정
        setCancelable(defaultCancelable)

        setContentView(R.layout.dialog_common)
        //메세지 설정
        findViewById<TextView>(R.id.message).text = message
        if(mSpannableString != null){
            findViewById<TextView>(R.id.message).text = mSpannableString
        }
        //취소버튼에 클릭이벤트 설정
        if (negative != null || textNegative.isNotEmpty()) {
            findViewById<Button>(R.id.button_cancel).visibility = View.VISIBLE
            findViewById<Button>(R.id.button_cancel).setOnClickListener {
                negative?.onClick(it)
                dismiss()
            }
            if(textNegative.isNotEmpty()){
                findViewById<Button>(R.id.button_cancel).text = textNegative
            }
        }
        //확인버튼에 클릭이벤트 설정
        findViewById<Button>(R.id.button_ok).setOnClickListener {
            positive?.onClick(it)
            dismiss()
        }
        if(textPositive.isNotEmpty()){
            findViewById<Button>(R.id.button_ok).text = textPositive
        }
    }

    /**
     * Replaces both listeners but leaves the labels alone; leaving out negative clears any
     * listener set earlier.
     */
    fun setButtonClickListener(positive: View.OnClickListener, negative: View.OnClickListener? = null) {
        this.positive = positive
        this.negative = negative
    }

    fun setPositiveButton(name : String, listener : View.OnClickListener?){
        this.textPositive = name
        this.positive = listener
    }
    fun setNegativeButtonClickListener(name: String, listener: View.OnClickListener?) {
        this.textNegative = name
        this.negative = listener
    }

    fun setOnBackPressListener(listener: BaseDialog.BackPressListener){
        this.mBackPressListener = listener
    }

    /**
     * When defaultCancelable is false, super does not cancel the dialog, yet the listener is still
     * notified.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        mBackPressListener?.onBackPress()
    }

    interface BackPressListener {
        fun onBackPress()
    }
}
