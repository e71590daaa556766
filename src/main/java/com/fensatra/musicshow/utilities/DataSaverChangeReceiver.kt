/*
 * Calls the listener when the system reports a change to the background-data restriction; other
 * actions and a null context are ignored.
 */
package com.fensatra.musicshow.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class DataSaverChangeReceiver: BroadcastReceiver() {
    /**
     * Unlike the call-state receiver, each instance holds its own listener.
     */
    var mListener: DataSaverListener? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return

        var action = intent?.action
        if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED == action) {
            mListener?.onDataSaverChanged()
        }
    }

    fun setListener(listener: DataSaverListener) {
        mListener = listener
    }
}
