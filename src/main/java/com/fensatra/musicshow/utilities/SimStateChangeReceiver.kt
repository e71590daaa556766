/*
 * Receives SIM state broadcasts and notifies the single listener held in the companion object when
 * the state really changes. Each new state is saved as Cmd.LAST_SIM_STATE, so a repeat of the same
 * state is dropped. The usimRemove flag decides whether a LOADED event counts as a change.
 */
package com.fensatra.musicshow.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * @desc sim_state Receiver
 */
class SimStateChangeReceiver : BroadcastReceiver() {
    companion object {
        private const val ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED"
        private const val EXTRA_SIM_STATE = "ss"

        const val SIM_STATE_LOADED = "LOADED"
        const val SIM_STATE_ABSENT = "ABSENT"

        /**
         * Shared by all receiver instances; setting it replaces any earlier listener.
         */
        var mListener: SimStateChangeListener? = null

        fun setListener(listener: SimStateChangeListener) {
            mListener = listener
        }
    }

    private var con: Context? = null
    private var usimRemove = false
    override fun onReceive(context: Context, intent: Intent) {
        con = context
        val action = intent.action
        if (action == ACTION_SIM_STATE_CHANGED) {
            val bootRealtime = SystemClock.elapsedRealtime()
            if (intent.hasExtra(EXTRA_SIM_STATE)) {
                val simstate = intent.getStringExtra(EXTRA_SIM_STATE)
                MLogger.d("SIM STATE : $simstate")
                if(simstate == SIM_STATE_LOADED) {
                    MLogger.d("bootRealtime : $bootRealtime")

                    if(isSameSimState(simstate))
                        return

                    // elapsedRealtime is in milliseconds, so this drops LOADED within 90 seconds
                    // of boot unless an ABSENT was seen first. The new state has already been
                    // stored by then.
                    if(!usimRemove && bootRealtime < 90_000) {
                        return
                    }

                    // After ABSENT then LOADED, the flag flips from true to false before the
                    // listener is notified.
                    usimRemove = !usimRemove

                    mListener?.onSimStateChanged()
                } else if(simstate == SIM_STATE_ABSENT) {

                    if(isSameSimState(simstate))
                        return
                    usimRemove = true
                    mListener?.onSimStateChanged()
                }
            }
        }
    }

    /**
     * Returns true when simState matches the stored value. Otherwise it stores simState and
     * returns false, so every call that returns false also writes.
     */
    private fun isSameSimState(simState: String?): Boolean {
        val sim = con?.let { getPreference(it, Cmd.LAST_SIM_STATE, "") } ?: ""
        MLogger.d("LAST_SIM_STATE:: $sim")
        return if(sim == simState) {
            true
        } else {
            setPreference(con!!, Cmd.LAST_SIM_STATE, simState.toString())
            false
        }
    }
}
