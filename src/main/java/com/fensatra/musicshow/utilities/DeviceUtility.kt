/*
 * Gathers device identifiers and hardware state, and switches the window's system bars, all as
 * stateless functions on one object. Identity values come from the telephony service, network
 * interfaces, secure settings and encrypted preferences, with a fallback when a source is empty or
 * throws. DRM licence files are placed under an app-specific downloads folder, and the actual save
 * and load is done by the CudoPlayer. The SIM check either answers at once or drives
 * UsimAgentManager through a chain of callbacks, each step's callback starting the next, before it
 * reports to the caller.
 */
package com.fensatra.musicshow.utilities

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import androidx.annotation.RequiresApi

import com.fensatra.musicshow.player.CudoPlayer

import io.flutter.plugin.common.BinaryMessenger

import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.HashMap
import java.util.Locale

object DeviceUtility {
    /**
     * Subfolder under the app's external downloads directory that holds the licence files.
     */
    private const val DEFAULT_CERTIFICATE_FOLDER_NAME = "cert"
    /**
     * Keeps the fixed default when the telephony service is missing, the line number is null or
     * empty, or the lookup throws (for example without phone permission).
     */
    fun getPhoneNumber(context: Context): String {
        var phoneNum = "01080800000"
        try {
            val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            var phone = ""
            if (telManager?.line1Number != null) {
                phone = telManager.line1Number
            }
            if (!TextUtils.isEmpty(phone)) {
                phoneNum = phone
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // replaceFirst changes only the first "+82" and the pattern is not anchored, so a number
        // such as "+82..." becomes "0..." while a match later in the string would also be
        // replaced.
        return phoneNum.replaceFirst("\\+[8][2]".toRegex(), "0")
    }

    /**
     * Nothing is generated here: with no stored value, or a null from the store, the result is the
     * empty string.
     */
    fun getUUID(context: Context): String {
        val sharedPreferencesManager = EncryptedSharedPreferencesManager(context)
        val uuid = sharedPreferencesManager.getString("UNIQUE_ID", "") ?: ""
        MLogger.i("flutter", "이전 버전의 App 에서 저장된 uuid : $uuid")
        return uuid
    }

    /**
     * Produces "<external downloads dir>/cert"; if getExternalFilesDir returns null, StringBuilder
     * appends the text "null", giving "null/cert".
     */
    private fun getCertificatePath(context: Context) = StringBuilder().run {
        append(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath)
        append(File.separator)
        append(DEFAULT_CERTIFICATE_FOLDER_NAME)
        toString()
    }

    /**
     * The file is "<cert path>/<drmKey>.lic"; the player's result is only logged, so the caller
     * gets no success flag.
     */
    fun saveDrm(context: Context, drmKey: String, isHevc: Boolean, player: CudoPlayer) {
        val drmKeyFile = File(getCertificatePath(context), "$drmKey.lic")
        val path = drmKeyFile.path
        val result = player.saveDrm(drmKey, path, isHevc)
        MLogger.e("flutter", "saveDrmResult = $result, drmKey = $drmKey, exist = ${drmKeyFile.exists()}, path = ${drmKeyFile.path}")
    }

    fun loadDrm(context: Context, drmKey: String, isHevc: Boolean, player: CudoPlayer): Boolean {
        // Same layout as saveDrm, joined with "/", so a key saved there is looked up at the same
        // path here.
        val path = "${getCertificatePath(context)}/$drmKey.lic"
        val result = player.loadDrm(drmKey, path, isHevc)
        MLogger.e("flutter", "loadDrmResult = $result, drmKey = $drmKey, path = $path")
        return result
    }

    /** MainActivity 하단 네비게이션 바 생성 여부 판별 로직 */
    fun hasSoftNavigation(context: Context): Boolean {
        /** 네비게이션바 영역 포함 풀스크린 모드 api 14이상부터가능함.  */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            val res = context.resources
            // Framework boolean resource; an id of 0 means the resource does not exist, and the
            // method then falls through to false.
            val id = res.getIdentifier("config_showNavigationBar", "bool", "android")
            if (id > 0) {
                return res.getBoolean(id)
            }
        }
        return false
    }

    /**
     * isShow true brings back the status and navigation bars and lets content fit inside them;
     * false hides both for immersive display. API 30+ uses the WindowInsetsController, older
     * versions use the decor view's systemUiVisibility flags. isFlag also clears or adds the four
     * window layout flags, and a null window makes the call do nothing.
     */
    fun setDeviceSystemUI(context: Context?, window: Window?, isShow: Boolean, isFlag: Boolean = true) {
        window?.run {
            if (isShow) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setDecorFitsSystemWindows(true)
                    val controller = insetsController
                    controller?.let {
                        it.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    }
                } else {
                    // The first child of the content frame is the app's root view, so
                    // fitsSystemWindows here makes it pad itself for the bars.
                    val contentView = (decorView.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                    contentView?.fitsSystemWindows = true
                    // A null context takes the else branch and clears all visibility flags, the
                    // same as a device without a soft navigation bar.
                    if (context != null && hasSoftNavigation(context)) {
                        decorView.systemUiVisibility =
                            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                    } else {
                        decorView.systemUiVisibility = (0)
                    }
                }

                if (isFlag) {
                    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setDecorFitsSystemWindows(false)
                    val controller = insetsController
                    controller?.let {
                        controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                        // Bars hidden this way come back briefly on a swipe and then hide again.
                        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                } else {
                    val contentView = (decorView.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                    contentView?.fitsSystemWindows = true
                    // IMMERSIVE_STICKY with HIDE_NAVIGATION and FULLSCREEN gives the same
                    // swipe-to-peek behaviour on versions below API 30.
                    decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                }

                if (isFlag) {
                    addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                    addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                }
            }
        }
    }

    fun getSoftNavigatorHeight(context: Context): Int {
        var result = 0
        /** 네비게이션바 영역 포함 풀스크린 모드 api 14이상부터가능함.  */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Same config_showNavigationBar test as hasSoftNavigation; a false flag or a missing
            // navigation_bar_height dimen both give 0 pixels.
            val res = context.resources
            val id = res.getIdentifier("config_showNavigationBar", "bool", "android")
            if (id > 0) {
                result = if (res.getBoolean(id)) {
                    val resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android")
                    if (resourceId > 0) {
                        res.getDimensionPixelSize(resourceId)
                    } else 0
                } else 0
            }
        }
        MLogger.d("flutter", "JDH : navigatorHeight = $result")
        return result
    }

    fun getStatusBarHeight(context: Context): Int {
        // Framework dimen in pixels; 0 when the resource is not found.
        val resId: Int = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) {
            context.resources.getDimensionPixelSize(resId)
        } else 0
    }

    // Usim Agent check 작업
    fun checkUsimAgent(context: Context, messenger: BinaryMessenger?, callback: (returnFlag: String, result: String) -> Unit) {
        // No usable SIM, or a carrier code other than "L", answers "Y" with an empty result and
        // skips every ICCID lookup.
        if (!hasUsim(context) || !NetworkUtility.getCarrier(context).equals("L")) {
            callback.invoke("Y", "")
        } else {
            val iccid = getIccid(context)
            // On API 29+ an empty ICCID from getIccid starts the agent chain; a non-empty ICCID is
            // passed on directly with "Y".
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(iccid.isNullOrEmpty() ) {
                    // The singleton is initialised with the messenger before the version check and
                    // the callback setup.
                    UsimAgentManager.getInstance().UsimAgentManagerInit(context, messenger)
                    UsimAgentManager.getInstance().apply {
                        this.checkUsimAgentVersion(context)// 서버 연결전 Agent Version Check
                        this.setUsimAgentVersionCheckCallback {
                            MLogger.d("TsmLog", "##### Usim Agent 설치 및 버전체크 완료 #####")
                            MLogger.d("TsmLog", "agent.getUsimAgentVersionCheck() :: ${this.getUsimAgentVersionCheck().value}")
                            // Any failing step reports "N" with the ResultType value as a string,
                            // and the labelled return stops the chain so the next step is not
                            // started.
                            if (this.getUsimAgentVersionCheck() != UsimAgentManager.ResultType.SUCCESS) {
                                callback.invoke("N",(this.getUsimAgentVersionCheck().value).toString())
                                return@setUsimAgentVersionCheckCallback
                            }
                            // Success starts the service connection, whose outcome arrives in the
                            // connect callback below.
                            this.setConnectService()
                        }
                        this.setUsimAgentServiceConnectCallback {
                            MLogger.d("TsmLog", "##### Usim Agent 서버연결 여부 확인 완료 mServiceConnected :: ${this.isServiceConnectionState()} #####")
                            if (!this.isServiceConnectionState()) {
                                MLogger.d("TsmLog", "유심에이전트 서비스 접속 실패 !!!!")
                                // A failed connection always reports the fixed POPUP_TYPE_FAIL
                                // value.
                                callback.invoke("N", (UsimAgentManager.ResultType.POPUP_TYPE_FAIL.value).toString())
                                return@setUsimAgentServiceConnectCallback
                            }
                            this.setSerivceState()
                        }
                        this.setUsimAgentServiceStateCallback {
                            MLogger.d("TsmLog", "##### Usim Agent 서버상태 확인 isUsimAgentState :: ${this.getServiceState()} #####")
                            if (this.getServiceState() != UsimAgentManager.ResultType.SUCCESS) {
                                callback.invoke("N",(this.getServiceState().value).toString())
                                return@setUsimAgentServiceStateCallback
                            }
                            // This is the manager's own getIccid, not the one in this object; its
                            // outcome comes through setResultCallback.
                            this.getIccid()
                        }
                        this.setResultCallback { isSuccess, result ->
                            MLogger.d("TsmLog", "##### 최종 isSuccess 확인 :: $isSuccess #####")
                            MLogger.d("TsmLog", "##### 최종 iccid 확인 :: $result #####")
                            // Last link of the chain, mapping isSuccess to "Y" or "N" and passing
                            // the manager's result text.
                            callback.invoke(if(isSuccess) "Y" else "N", result)
                        }
                    }
                } else {
                    MLogger.d("TsmLog", "iccid  바로 전달 ! $iccid" )
                    callback.invoke("Y", iccid)
                }
            } else {
                // Below API 29 the value from getIccid is passed on as it is, even when empty,
                // still with "Y".
                MLogger.d("TsmLog", "iccid  바로 전달 ! $iccid" )
                callback.invoke("Y", iccid)
            }
        }
    }

    /**
     * On API 29+ the identifier is the MAC-based text from getUplusTvMEID, Base64-encoded; below
     * that it is TelephonyManager.deviceId, falling back to Settings.Secure.ANDROID_ID when that
     * is null or empty.
     */
    @SuppressLint("MissingPermission")
    fun getMEID(context: Context): String {
        val MEID: String
        var deviceId : String? = null
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val MEIDAddress = getUplusTvMEID()
            MEID = encodeBase64(MEIDAddress)
        } else {
            // Android 10 미만은 deviceId, 없으면 ANDROID ID 사용
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            if (telephonyManager != null) {
                MLogger.d("deviceId")
                deviceId = telephonyManager.deviceId
            }
            if (deviceId.isNullOrEmpty()) {
                MLogger.d("androidId")
                deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }
            MLogger.d("MEID : $deviceId")
            // If both sources return null, the !! throws a NullPointerException to the caller.
            MEID = deviceId!!
        }
        return MEID
    }

    @RequiresApi(Build.VERSION_CODES.Q)//  Android10
    @SuppressLint("MissingPermission")
    fun getUplusTvMEID(): String {
        // Prefers the interface named "p2p0" (any case) and formats its MAC as upper-case hex
        // pairs joined by ":", so bytes 0x02 and 0xAB give "02:AB". If p2p0 exists but has no
        // hardware address, "" is returned without trying the others. Any exception, such as a
        // failing interface enumeration, leaves "".
        var res = ""
        try {
            val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                val device = networkInterface.name
                val isp2p0 = "p2p0"
                if (device.equals(isp2p0, ignoreCase = true)) {
                    val macBytes = networkInterface.hardwareAddress ?: return ""
                    val sb = StringBuilder()
                    for (b in macBytes) {
                        sb.append(String.format("%02X:", b))
                    }
                    if (sb.isNotEmpty()) {
                        // Drops the trailing colon left by the last pair.
                        sb.deleteCharAt(sb.length - 1)
                    }
                    MLogger.d("P2P0 MAC Address Exist.  $sb")
                    res = sb.toString()
                    return res
                }
            }

            // Fallback: the first interface in enumeration order that has a hardware address, with
            // its name written directly before the hex, so "wlan0" with 02:AB gives "wlan002:AB".
            for (networkInterface: NetworkInterface in interfaces) {
                val macBytes = networkInterface.hardwareAddress ?: continue
                val sb = StringBuilder()
                sb.append(networkInterface.name)
                for (b in macBytes) {
                    sb.append(String.format("%02X:", b))
                }
                if (sb.isNotEmpty()) {
                    sb.deleteCharAt(sb.length - 1)
                }
                MLogger.d("P2P0 MAC Address Not Exist.  $sb")
                res = sb.toString()
                return res
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return res
    }

    @RequiresApi(Build.VERSION_CODES.Q)//  Android10
    fun encodeBase64(res: String): String {
        return try {
            val data = res.replace(":", "").toByteArray(charset("UTF-8"))
            Base64.encodeToString(data, Base64.NO_WRAP)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            ""
        }
    }

    /** 연결된 USB 기기의 vendorId + productId 가 지원 목록("|" 구분)에 있는지 확인 */
    fun findPicoProduct(context: Context, supportMirroringVr: String): Boolean {
        // Each device's vendorId and productId are written in hex, every "0" digit is removed, and
        // the two are upper-cased and joined; list entries get the same zero removal. So vendorId
        // 0x2D40 and productId 0x0101 give "2D4" + "11" = "2D411", which matches an entry
        // "2d400101". The break leaves only the inner loop, and the result is true if any device
        // matches.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val supportList = supportMirroringVr.split("|")
        // The UsbManager device map is keyed by device name; only the UsbDevice values are used.
        val deviceList: HashMap<String, UsbDevice> = usbManager.deviceList
        var isFound = false
        for (entry in deviceList.entries) {
            val vendorId = Integer.toHexString(entry.value.vendorId).replace("0", "").uppercase(Locale.ROOT)
            val productId = Integer.toHexString(entry.value.productId).replace("0", "").uppercase(Locale.ROOT)
            val productKey = StringBuilder()
            productKey.append(vendorId)
            productKey.append(productId)
            for (support in supportList) {
                if (support.replace("0", "").uppercase(Locale.ROOT) == productKey.toString()) {
                    isFound = true
                    break
                }
            }
        }
        return isFound
    }

    fun hasUsim(context: Context): Boolean {
        // A SIM counts as present when its state is neither ABSENT nor UNKNOWN, so states such as
        // PIN_REQUIRED count as present as well as READY.
        val simState = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simState
        if (simState != TelephonyManager.SIM_STATE_ABSENT) {
            if ((context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simState != TelephonyManager.SIM_STATE_UNKNOWN) {
                return true
            }
        }
        return false
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    fun getIccid(context: Context): String {
        // Falls back to the empty string when no ICCID is found or any step throws, for example
        // without phone-state permission.
        var iccid = ""
        try {
            val simIccid: String?
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && hasUsim(context)) {
                val subscriptionManager = context.applicationContext
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
                val infoList = subscriptionManager.activeSubscriptionInfoList
                var dataInfo: SubscriptionInfo? = null
                if (infoList != null) {
                    // 데이터 통신에 쓰이는 구독 정보 선택
                    for (info in infoList) {
                        // The data subscription id comes from getActiveDataSubscriptionId on API
                        // 30+ and getDefaultDataSubscriptionId on API 29. If several entries
                        // match, the last one wins; if none match, the ICCID stays null.
                        val isDataSubscription = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            info.subscriptionId == SubscriptionManager.getActiveDataSubscriptionId()
                        } else {
                            info.subscriptionId == SubscriptionManager.getDefaultDataSubscriptionId()
                        }
                        if (isDataSubscription) {
                            dataInfo = info
                        }
                    }
                }
                simIccid = dataInfo?.iccId
            } else {
                simIccid = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simSerialNumber ?: ""
            }
            if (!simIccid.isNullOrEmpty()) {
                // A 19-character ICCID gets "F" appended to make 20 characters; other lengths pass
                // through unchanged.
                iccid = if (simIccid.length == 19) {
                    simIccid + "F"
                } else {
                    simIccid
                }
            }
        } catch (e: Exception) {
            MLogger.e("flutter", "exception iccid : ")
            e.printStackTrace()
        }
        MLogger.e("flutter", "retrun iccid : $iccid")
        return iccid
    }
}
