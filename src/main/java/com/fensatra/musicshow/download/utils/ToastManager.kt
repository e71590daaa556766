/*
 * Shows toasts through one shared, lazily created ToastManager that keeps only the latest toast:
 * each call cancels the previous one first, so a new message replaces it instead of queuing. init
 * must store a Context before use, and until then the resource-id overloads do nothing.
 */
package com.fensatra.musicshow.download.utils

import android.content.Context
import android.widget.Toast

class ToastManager {
    companion object{
        //클래스 싱글톤 객채 생성
        @Volatile
        private var INSTANCE: ToastManager? = null

        // 토스트매니저 싱글톤  호출 메서드
        @JvmStatic
        fun getInstance(): ToastManager =
            INSTANCE ?: synchronized(this) {
                // The second null check runs under the lock, so threads that both saw null on the
                // unlocked read still create only one instance. @Volatile makes the assignment
                // visible to that unlocked read.
                INSTANCE ?: ToastManager().also { INSTANCE = it }
            }
    }

    private var mToast: Toast? = null
    private var applicationContext: Context? = null
    fun init(context: Context){
        this.applicationContext = context
    }

    private var isToastShown = false

    fun show(resId: Int, duration: Int= Toast.LENGTH_SHORT){
        showNotHandler(resId, duration)
    }

    fun show(text: CharSequence, duration: Int= Toast.LENGTH_SHORT) {
        showNotHandler(text, duration)
    }

    fun showNotHandler(resId : Int, duration: Int= Toast.LENGTH_SHORT){
        val context = applicationContext
        if(context!=null){
            val resources = context.resources
            val text = resources.getText(resId)
            showNotHandler(text, duration)
        }
    }

    fun showNotHandler(text : CharSequence, duration: Int= Toast.LENGTH_SHORT) {
        if(mToast != null) {
            mToast!!.cancel()
        }
        mToast = Toast.makeText(applicationContext, text, duration)
        mToast?.show()
    }


}
