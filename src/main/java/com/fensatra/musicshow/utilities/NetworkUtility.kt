/*
 * Classifies the current connection as WIFI, 5G, 4G, 3G or ETC, and derives a carrier code, local
 * IP addresses and a prefixed CDN identifier from it. On R and later, cellular detection reads a
 * TelephonyDisplayInfo stored on MyApplication, and within this object only
 * getTelephonyDisplayInfo's listener stores it, so that registration must happen before
 * getNetworkInfo can report a cellular type. The 5G check runs through getConnStatus5G, which
 * combines manufacturer-specific ENDC and NR status codes read by reflection, a vendor manager or
 * the stored display info. getNetworkCDNType chains getLocalIpAddress or getIPAddress with
 * getBaseCdPrefix, which calls getNetworkInfo again.
 */
package com.fensatra.musicshow.utilities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.priralio.Lgu5GNetworkManager
import com.fensatra.musicshow.MyApplication
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Enumeration

object NetworkUtility {
    /**
     * Return values of getNetworkInfo; getBaseCdPrefix and checkIpv6 compare against them by
     * string equality.
     */
    const val NETWORK_TYPE_5G = "5G"
    const val NETWORK_TYPE_4G = "4G"
    const val NETWORK_TYPE_3G = "3G"
    const val NETWORK_TYPE_WIFI = "WIFI"
    const val NETWORK_TYPE_ETC = "ETC"

    /**
     * Starts at ETC and overwrites it only when a known transport is found, so a missing active
     * network, an unknown transport or any exception thrown while querying yields ETC. On Q and
     * later it reads NetworkCapabilities; earlier versions use the deprecated NetworkInfo type and
     * subtype.
     */
    @Suppress("DEPRECATION")
    fun getNetworkInfo(context: Context): String {
        var networkType = NETWORK_TYPE_ETC
        try {
            val cm: ConnectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cm.getNetworkCapabilities(cm.activeNetwork)?.let {
                    networkType = when {
                        it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NETWORK_TYPE_WIFI
                        // Bluetooth is reported as WIFI, here and in the pre-Q branch.
                        it.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> NETWORK_TYPE_WIFI
                        it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                            val tm: TelephonyManager =
                                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager


                            // On R and later the cellular type comes from the stored display info
                            // rather than TelephonyManager.networkType.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                val appContext = context.applicationContext
                                val myApplication =
                                    if (appContext is MyApplication) appContext else null
                                val telephonyDisplayInfo =
                                    myApplication?.mTelephonyDisplayInfo ?: return networkType
                                val conn5g = isConn5g(context)
                                MLogger.d("flutter", "getNetworkInfo : return")
                                if (conn5g) {
                                    NETWORK_TYPE_5G
                                } else {
                                    // Any type other than LTE that isConn5g did not accept,
                                    // including NR on an unmatched manufacturer, ends up as 3G.
                                    if (telephonyDisplayInfo.networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                                        NETWORK_TYPE_4G
                                    } else {
                                        NETWORK_TYPE_3G
                                    }
                                }
                            } else {
                                MLogger.d("flutter", "getNetworkInfo : return")
                                if (tm.networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                                    NETWORK_TYPE_4G
                                } else {
                                    NETWORK_TYPE_3G
                                }
                            }
                        }
                        else -> {
                            NETWORK_TYPE_ETC
                        }
                    }
                }
            } else {
                // On the pre-Q path, a null active NetworkInfo or a type other than mobile, WIFI
                // or Bluetooth leaves ETC.
                val activeNetInfo = cm.activeNetworkInfo
                if (activeNetInfo != null) {
                    when (activeNetInfo.type) {
                        ConnectivityManager.TYPE_MOBILE -> {
                            networkType = if (isConn5g(context)) {
                                NETWORK_TYPE_5G
                            } else {
                                // activeNetworkInfo is read a second time, so the null check is
                                // repeated for this read.
                                val netInfo = cm.activeNetworkInfo
                                val isLTE =
                                    netInfo != null && netInfo.subtype == TelephonyManager.NETWORK_TYPE_LTE
                                if (isLTE) {
                                    NETWORK_TYPE_4G
                                } else {
                                    NETWORK_TYPE_3G
                                }
                            }
                        }
                        ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_BLUETOOTH -> networkType =
                            NETWORK_TYPE_WIFI
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return networkType
    }

    /**
     * Maps the operator name to a one-letter code by case-insensitive substring checks. Order
     * matters: "skt" also contains "kt", so it must be tested before the "kt"/"olleh" case. A name
     * matching none, including an empty name, yields "E".
     */
    fun getCarrier(context: Context): String {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkOperatorName = manager.networkOperatorName
        return if (networkOperatorName.contains("lg", ignoreCase = true)) {
            // LG U+
            "L"
        } else if (networkOperatorName.contains("skt", ignoreCase = true)) {
            // SKT
            "S"
        } else if (networkOperatorName.contains("kt", ignoreCase = true) || networkOperatorName.contains(
                "olleh",
                ignoreCase = true
            )
        ) {
            // KT
            "K"
        } else {
            "E"
        }
    }

    /**
     * Registers a telephony listener that stores each TelephonyDisplayInfo on MyApplication and
     * rebroadcasts call-state changes through LocalBroadcastManager. callback runs after every
     * display-info update, so it can fire more than once. Without a SIM, or below R where there is
     * no display info, it is invoked once right away instead. The registered object is kept in
     * mTelephonyCallback or mPhoneStateListener, overwriting any earlier one.
     */
    fun getTelephonyDisplayInfo(context: Context, callback: (() -> Unit)?) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val isNoSim =
            telephonyManager.simState == TelephonyManager.SIM_STATE_ABSENT || telephonyManager.simState == TelephonyManager.SIM_STATE_UNKNOWN
        MLogger.d("KJS_CHECK","getTelephonyDisplayInfo1")
        // With no SIM nothing is registered, so nothing here sets mTelephonyDisplayInfo for
        // getNetworkInfo to use.
        if (isNoSim) {
            callback?.invoke()
            return
        }
        MLogger.d("KJS_CHECK","getTelephonyDisplayInfo2")
        // On S and later the TelephonyCallback API is used, and events are delivered on the main
        // thread through the context's main executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mTelephonyCallback = object : TelephonyCallback(),
                TelephonyCallback.DisplayInfoListener, TelephonyCallback.CallStateListener {

                override fun onCallStateChanged(state: Int) {
                    // The call-state int is forwarded unchanged under ACTION_CALL_STATE_TYPE for
                    // local receivers.
                    LocalBroadcastManager.getInstance(context).apply {
                        val intent = Intent()
                        intent.action = Constants.CallStateAction.ACTION_LOCAL_CALL_STATE_CHANGE
                        intent.putExtra(Constants.CallStateAction.ACTION_CALL_STATE_TYPE, state)
                        sendBroadcast(intent)
                    }
                }

                override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
                    // The application context must be a MyApplication, because that class holds
                    // the field read by getNetworkInfo and getNrStatusFromSam; any other
                    // Application type silently drops the value.
                    val context = context.applicationContext
                    val myApplication = if (context is MyApplication) context else null
                    myApplication?.mTelephonyDisplayInfo = telephonyDisplayInfo
                    callback?.invoke()
                }

            }

            telephonyManager.registerTelephonyCallback(context.mainExecutor, mTelephonyCallback!!)


        } else {
            // Below S the deprecated PhoneStateListener is used; its onDisplayInfoChanged is
            // delivered only on R and later, and only when that event is requested.
            mPhoneStateListener = object : PhoneStateListener() {
                override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
                    MLogger.d("KJS_CHECK","onDisplayInfoChanged")
                    val context = context.applicationContext
                    val myApplication = if (context is MyApplication) context else null
                    myApplication?.mTelephonyDisplayInfo = telephonyDisplayInfo
                    callback?.invoke()
                }

                override fun onCallStateChanged(
                    state: Int,
                    incomingNumber: String?
                ) {
                    LocalBroadcastManager.getInstance(context).apply {
                        val intent = Intent()
                        intent.action = Constants.CallStateAction.ACTION_LOCAL_CALL_STATE_CHANGE
                        intent.putExtra(Constants.CallStateAction.ACTION_CALL_STATE_TYPE, state)
                        sendBroadcast(intent)
                    }
                    super.onCallStateChanged(state, incomingNumber)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // One call with both events: each listen call replaces the listener's event mask.
                telephonyManager.listen(
                    mPhoneStateListener,
                    PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED or PhoneStateListener.LISTEN_CALL_STATE
                )
            } else {
                // Before R there is no display-info event, so callback runs immediately after
                // subscribing to call state alone.
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                callback?.invoke()
            }

        }

    }

    /**
     * True only when getConnStatus5G reports 5G and a stricter manufacturer recheck passes: the
     * first manufacturer branch needs indicator status exactly 0, the second needs NR status
     * exactly 3. Example: in the second branch with ENDC status 1, an LTE display info with an NSA
     * override gives NR status 2. getNrStatus accepts that, but this check rejects it, so
     * getNetworkInfo reports 4G.
     */
    fun isConn5g(context: Context):Boolean {
        return when (getConnStatus5G(context)) {
            Support5GNetwork.SUPPORT_AND_CONN_5G -> {
                if( Build.MANUFACTURER.equals("lge", true)){
                    getEndcStatusFromLG(context)==0
                }else if(Build.MANUFACTURER.equals("samsung", true) || Build.MANUFACTURER.equals("xiaomi", true)) {
                    getNrStatusFromSam(context)==3
                }
                else {
                    false
                }
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Yields SUPPORT_AND_CONN_5G only when both the ENDC check and the NR check pass; every other
     * outcome is reported as SUPPORT_AND_CONN_LTE.
     */
    private fun getConnStatus5G(context: Context): Support5GNetwork {
        val isSupport5G = getEndcStatus(context)
        MLogger.v("flutter", "isSupport5G = $isSupport5G")
        val isConn5G = getNrStatus(context)
        MLogger.v("flutter", "isConn5G = $isConn5G")
        return if (isSupport5G && isConn5G) {
            Support5GNetwork.SUPPORT_AND_CONN_5G
        } else {
            Support5GNetwork.SUPPORT_AND_CONN_LTE
        }
    }

    /**
     * For the first manufacturer, indicator status 0 or 1 counts as supported. Because
     * getEndcStatusFromLG returns 1 on failure, a thrown error still counts here, but isConn5g
     * then requires 0 and returns false. The second manufacturer branch needs ENDC status 1, and
     * any other manufacturer gives false.
     */
    private fun getEndcStatus(context: Context): Boolean {
        return if( Build.MANUFACTURER.equals("lge", true)){
            val status = getEndcStatusFromLG(context)
            status == 1 || status == 0
        }else if(Build.MANUFACTURER.equals("samsung", true) || Build.MANUFACTURER.equals("xiaomi", true)) {
            getEndcStatusFromSam(context) == 1
        }
        else {
            false
        }
    }

    /**
     * The first manufacturer branch always passes, which leaves the decision to the indicator
     * status. The second passes on NR status 3 or 2 and fails on -1, 1 and -999.
     */
    private fun getNrStatus(context: Context): Boolean =
        if (Build.MANUFACTURER.equals("lge", true)) {
            true
        } else if(Build.MANUFACTURER.equals("samsung", true) || Build.MANUFACTURER.equals("xiaomi", true)) {
            val status = getNrStatusFromSam(context)
            MLogger.v("flutter", "NrStatusFromSam = $status")
            status == 3 || status == 2
        } else {
            false
        }

    /**
     * Returns an NR status code: 3 for NR or CONNECTED, 2 for an NSA or mmWave override on R and
     * later or NOT_RESTRICTED on Q, 1 for RESTRICTED, -1 for NONE, and -999 when the state can't
     * be read. On R and later it needs the display info stored by getTelephonyDisplayInfo.
     */
    @Suppress("DEPRECATION")
    private fun getNrStatusFromSam(context: Context): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val context = context.applicationContext
            val myApplication = if (context is MyApplication) context else null
            val telephonyDisplayInfo = myApplication?.mTelephonyDisplayInfo ?: return -999

            when {
                telephonyDisplayInfo.networkType == TelephonyManager.NETWORK_TYPE_NR -> 3
                telephonyDisplayInfo.overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
                        telephonyDisplayInfo.overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE -> 2
                else -> -999
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val serviceState = manager.serviceState
            // Q takes the text after "DataSpecificRegistrationInfo" and then after "nrState=" in
            // ServiceState.toString(). If either marker is absent the string is empty and the
            // result is -999.
            val s = serviceState.toString().split("DataSpecificRegistrationInfo").getOrNull(1)
                ?.split("nrState=")?.getOrNull(1) ?: ""

            when {
                s.contains("NONE") -> -1
                // NOT_RESTRICTED must be tested before RESTRICTED, because the shorter word is a
                // substring of it.
                s.contains("NOT_RESTRICTED") -> 2
                s.contains("RESTRICTED") -> 1
                s.contains("CONNECTED") -> 3
                else -> -999
            }
        } else {
            // Below Q the status comes from a getNrStatus method looked up by reflection on
            // ServiceState; any Exception or Error, including a missing method, gives -999.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    var nrStatus = -999

                    val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // serviceState is read twice, once to find the method and again to invoke it.
                    val method = manager.serviceState?.javaClass?.getMethod("getNrStatus")
                    method?.let {
                        nrStatus = it.invoke(manager.serviceState) as Int
                    }
                    nrStatus

                } else {
                    -999
                }
            } catch (exception: Exception) {
                -999
            } catch (e: Error) {
                -999
            }
        }


    /**
     * Asks the external Lgu5GNetworkManager for its indicator status. Any Exception or Error is
     * printed and mapped to 1, which getEndcStatus treats as supported but isConn5g does not
     * accept as connected.
     */
    private fun getEndcStatusFromLG(context: Context): Int = try {
        val lgu5GNetworkManager = Lgu5GNetworkManager(context)
        lgu5GNetworkManager.get5GIndicatorStatus()
    } catch (exception: Exception) {
        exception.printStackTrace()
        1
    } catch (e: Error) {
        e.printStackTrace()
        1
    }

    /**
     * From O onward, reads an ENDC status by calling getEndcStatus on ServiceState through
     * reflection. A null ServiceState leaves -999, and a failure to find or call the method is
     * caught and also gives -999.
     */
    private fun getEndcStatusFromSam(context: Context): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val serviceState = manager.serviceState
                val method = serviceState?.javaClass?.getMethod("getEndcStatus")
                var result = -999
                method?.let {
                    result = it.invoke(serviceState) as Int
                }
                result
            } catch (exception: Exception) {
                exception.printStackTrace()
                -999
            } catch (e: Error) {
                e.printStackTrace()
                -999
            }
        } else {
            -999
        }

    /**
     * True only off WIFI, with carrier code "L", on M or later, and when some link address of the
     * active network prints with a colon, as IPv6 addresses do. getNetworkInfo and getCarrier both
     * run here on every call.
     */
    fun checkIpv6(context: Context): Boolean = if (
        getNetworkInfo(context) != NETWORK_TYPE_WIFI
        && getCarrier(context) == "L"
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    ) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val linkProperties = cm.getLinkProperties(cm.activeNetwork)
        linkProperties?.let {
            MLogger.e("getLinkAddresses:" + it.linkAddresses)
            for (index in 0 until it.linkAddresses.size) {
                if (it.linkAddresses[index].toString().contains(":")) {
                    MLogger.i("######use IPv6()######")
                    return true
                }
            }
        }
        false
    } else {
        false
    }


    /**
     * On M and later it first scans the link addresses of the connected active network, dropping
     * the "/prefix" part of each. The first address with a dot that is not in staticIpv6 is
     * returned at once. If a staticIpv6 entry was seen, the last colon-containing address is
     * returned, which may be "". Otherwise, including when the network is absent or disconnected,
     * it falls back to the first non-loopback IPv4 address on any interface, or "".
     */
    @Suppress("DEPRECATION")
    fun getIPAddress(context: Context): String{
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            run {
                val staticIpv6: Array<String?> = arrayOf(
                    "192.0.0.0",
                    "192.0.0.1",
                    "192.0.0.2",
                    "192.0.0.3",
                    "192.0.0.4",
                    "192.0.0.5",
                    "192.0.0.6",
                    "192.0.0.7"
                )
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetInfo = cm.getNetworkInfo(cm.activeNetwork)
                val linkProperties = if(activeNetInfo != null){
                    if (activeNetInfo.isConnected) {
                        cm.getLinkProperties(cm.activeNetwork)
                    } else {
                        // return@run leaves only the run block, so execution continues at the
                        // interface fallback below.
                        return@run
                    }
                }
                else{
                    return@run
                }
                var ipv6Index = false
                var ipv6Address = ""
                linkProperties?.linkAddresses?.forEach { info ->
                    val addr = info.toString().substringBefore("/")

                    MLogger.d("IP $addr")
                    if (addr in staticIpv6) {
                        // ipv4
                        ipv6Index = true
                    } else {
                        if (addr.contains(":")) {
                            ipv6Address = addr
                        } else {
                            if (addr.contains(".")) {
                                // A non-local return, so the whole getIPAddress returns this
                                // address.
                                return addr
                            }
                        }
                    }
                }

                if (ipv6Index) {
                    return ipv6Address
                }

            }
        }

        try {
            // Interface order decides which IPv4 address wins; exceptions while enumerating are
            // printed and end in "".
            NetworkInterface.getNetworkInterfaces()?.let {
                while (it.hasMoreElements()) {
                    val intf = it.nextElement()
                    intf.inetAddresses?.let { enumIpAddr ->
                        while (enumIpAddr.hasMoreElements()) {
                            val inetAddress = enumIpAddr.nextElement()
                            if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                                return inetAddress.hostAddress
                            }
                        }
                    }
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return ""
    }

    /**
     * Builds prefix plus the first two dot-separated parts of the IP, each zero-padded to three
     * digits. Example: parts "7" and "45" with prefix "V" give "V007.045". An empty result, or an
     * IPv6 address without dots, splits into fewer than two parts and returns "".
     */
    fun getNetworkCDNType(context: Context, isLGU: Boolean): String {
        // getIPAddress runs only when getLocalIpAddress yields a blank string.
        var ipAddr = getLocalIpAddress()
        if(ipAddr.isBlank()){
            ipAddr = getIPAddress(context)
        }

        val list = ipAddr.split(".").toMutableList()

        if(list.size >= 2){
            val cdName = list[0].padStart(3,'0') + "." + list[1].padStart(3,'0')
            return getBaseCdPrefix(context, isLGU) + cdName
        }

        return ""
    }

    /**
     * Walks every interface, skipping IPv6 and loopback addresses, and returns the first IPv4
     * address found. An exception part-way keeps whatever was found before it, and no match gives
     * "".
     */
    fun getLocalIpAddress(): String {
        var ipChk = ""
        try {
            val interfaces: Enumeration<NetworkInterface> =
                NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val ni: NetworkInterface = interfaces.nextElement()
                val addresses: Enumeration<InetAddress> = ni.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr: InetAddress = addresses.nextElement()
                    if (addr is Inet6Address) {
                        continue
                    }
                    if (!addr.isLoopbackAddress) {
                        if (ipChk == "") {
                            ipChk = addr.hostAddress.toString()
                        } else {
                            // later addresses replace the first one only on "eth" interfaces
                            val ifName = ni.name
                            if (ifName.startsWith("eth")) {
                                ipChk = addr.hostAddress.toString()
                            }
                        }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return ipChk
    }

    /**
     * Maps getNetworkInfo to a prefix letter: WIFI gives "F", 4G or 5G give "V" when isLGU and "F"
     * otherwise, 3G gives "G", and ETC gives "". Example: 5G with isLGU false returns "F".
     */
    fun getBaseCdPrefix(context: Context, isLGU: Boolean): String {
        var cdIdPrefix = ""

        val networkInfo = getNetworkInfo(context)
        if (networkInfo == NETWORK_TYPE_WIFI || networkInfo == NETWORK_TYPE_4G ||
            networkInfo == NETWORK_TYPE_5G
        ) {
            // F : WIFI / V : 5G || LTE
            cdIdPrefix = if ((isLGU && networkInfo == NETWORK_TYPE_5G) ||
                (isLGU && networkInfo == NETWORK_TYPE_4G)
            ) {
                "V"
            } else {
                "F"
            }
        } else if (networkInfo == NETWORK_TYPE_3G) {

            cdIdPrefix = "G"
        } else if (networkInfo == NETWORK_TYPE_4G) {
            cdIdPrefix = if (isLGU) {
                "L"
            } else {
                "W"
            }

        }
        return cdIdPrefix
    }

    /**
     * True only when the active network is metered and background restriction is ENABLED. An
     * unmetered network, any other status, or an API level below N gives false.
     */
    fun checkDataSaver(context: Context): Boolean {
        var dataSaverOnMetered = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Checks user’s Data Saver settings.
            if (cm.isActiveNetworkMetered) {
                when (cm.restrictBackgroundStatus) {
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> {
                        // Data Saver is enabled.
                        dataSaverOnMetered = true
                    }
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> {
                        // Application is whitelisted.
                        dataSaverOnMetered = false
                    }
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> {
                        // Data Saver is disabled.
                        dataSaverOnMetered = false
                    }
                    else -> {
                    }
                }
            }
        }
        return dataSaverOnMetered
    }

    /**
     * Holds the TelephonyCallback registered on S and later; each call to getTelephonyDisplayInfo
     * replaces it.
     */
    private var mTelephonyCallback: TelephonyCallback? = null

    /**
     * Holds the PhoneStateListener registered below S, replaced in the same way.
     */
    private var mPhoneStateListener: PhoneStateListener? = null

    fun checkRoamingStatus(context: Context): Boolean {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.isNetworkRoaming
    }

    /**
     * Result type of getConnStatus5G, which produces only the first two values; isConn5g tests
     * only SUPPORT_AND_CONN_5G.
     */
    enum class Support5GNetwork {
        SUPPORT_AND_CONN_5G,
        SUPPORT_AND_CONN_LTE,
        SUPPORT_AND_CONN_WIFI,
        NOT_SUPPORT
    }
}
