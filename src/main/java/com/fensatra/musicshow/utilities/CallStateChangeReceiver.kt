/*
 * Forwards the integer carried by one app-defined action to a listener. The listener lives in the
 * companion and is shared by every receiver instance.
 */
package com.fensatra.musicshow.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallStateChangeReceiver : BroadcastReceiver(){

    companion object {
        /**
         * setListener writes this shared field, so the last listener set on any instance gets
         * every broadcast.
         */
        var mListener: CallStateChangeListener? = null
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        MLogger.d("KJS_CHECK", "CallStateChangeReceiver onReceive")
        if (intent != null && Constants.CallStateAction.ACTION_LOCAL_CALL_STATE_CHANGE == intent.action){
            // -1 is passed on when the extra is missing.
            val state: Int = intent.getIntExtra(Constants.CallStateAction.ACTION_CALL_STATE_TYPE, -1)
            mListener?.onCallStateChanged(state)
        }
    }

    fun setListener(listener: CallStateChangeListener) {
        mListener = listener
    }
}
