// Stand-in for the USIM agent app (com.priralio.tsmproxy) and the service it exposes: it answers its
// state and the SIM's ICCID, read from the device.
package com.priralio.tsmproxy

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.telephony.TelephonyManager

interface IUsimAgent {
    companion object {
        const val STATE_READY = 0
        const val STATE_NO_SIM = 1
    }

    fun getServiceState(): Int
    fun getIccid(): String
}

class UsimAgentService : Service() {
    inner class Agent : Binder(), IUsimAgent {
        private val telephony get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        override fun getServiceState() =
            if (telephony.simState == TelephonyManager.SIM_STATE_READY) IUsimAgent.STATE_READY else IUsimAgent.STATE_NO_SIM

        @Suppress("DEPRECATION")
        override fun getIccid(): String = telephony.simSerialNumber ?: ""
    }

    override fun onBind(intent: Intent?): IBinder = Agent()
}
