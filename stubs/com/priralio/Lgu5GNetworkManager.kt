// Stand-in for LG U+'s 5G network SDK (com.priralio.Lgu5GNetworkManager): this device has no 5G bearer,
// so no 5G callback ever fires and the statuses read "not available" (-1).
package com.priralio

import android.content.Context

class Lgu5GNetworkManager(context: Context?) {
    interface Callback {
        fun on5GAvailable()
        fun on5GUnavailable()
        fun on5GBearerAdded()
        fun on5GBearerDeleted()
    }

    val restrictDcnrStatus: Int = -1

    fun register5GNetworkCallback(callback: Callback) {}

    fun get5GIndicatorStatus(): Int = -1
}
