/*
 * Works out whether the device is on a 5G (NR) connection and reports it through one registered
 * callback and through query methods. init picks a path from Build.MANUFACTURER. LG devices get
 * Lgu5GNetworkManager bearer events, Samsung and Xiaomi devices get ServiceState listening, and on
 * Android R and later display info is also tracked. The query methods go through getConnStatus5G,
 * which reports Wi-Fi first and otherwise combines an ENDC reading and an NR reading for each
 * maker. Run init before querying, and run initCallback before state changes, because an event
 * that arrives while no callback is set is dropped.
 */
package com.fensatra.musicshow.download.utils

import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import com.priralio.Lgu5GNetworkManager
import com.fensatra.musicshow.utilities.MLogger
import com.fensatra.musicshow.utilities.NetworkUtility
import java.lang.reflect.Method

/**
 *- 설명 : 5G 망 가능 여부를 체크하여 Callback을 반환한는 class
 */
class Check5GManager {

 companion object {

  @Volatile
  private var INSTANCE: Check5GManager? = null

  @JvmStatic
  fun getInstance(): Check5GManager {
   // The first check reads the volatile field without the lock, and the second check inside the
   // lock means threads racing here still create only one instance.
   return INSTANCE ?: synchronized(this) {
    INSTANCE ?: Check5GManager().also { INSTANCE = it }
   }
  }
 }

 enum class Manufacturer  {
  LGE, SAMSUNG, ETC
 }

 /* 망 연결 상태 */
 enum class Support5GNetwork {
  /* 5G 망이 기본망이며 5G로 서비스가 이루어질 수 있음 */
  SUPPORT_AND_CONN_5G,

  /* 5G 지원하나 현재는 5G 이외의 망으로 서비스중임 */
  SUPPORT_AND_CONN_LTE,

  /* 단말을 5G 지원, 현재는 WIFI 망으로 서비스중임 */
  SUPPORT_AND_CONN_WIFI,

  /* 5G 미지원 , 로밍, 비행기모드 등, 5G 이슈없음 */
  NOT_SUPPORT
 }

 interface Callback {
  fun onConnect5G(conn : Boolean) {}
 }

 /**
  * The reflective readers return this value when the state or the method is missing or the call
  * fails. It matches none of the values 0 to 3 that callers compare against, so their checks come
  * out false.
  */
 private val ERROR_CODE = -999

 // manufacturer
 private var manufacturer = Manufacturer.ETC

 private var lgu5GNetworkManager : Lgu5GNetworkManager? = null

 /**
  * Only the LG callbacks write this field. It is true only between on5GBearerAdded and the next LG
  * event.
  */
 private var is5GBearer = false

 private var callback : Callback? = null

 private var context: Context? = null

 var isSupport5gModel = true

 var is5gUsim = true

 private var support5GNetwork = Support5GNetwork.NOT_SUPPORT

 /**
  * This can be read from outside but set only inside this class. When true, getConnStatus5G and
  * isConn5gOnly skip the radio readings.
  */
 var isDebugMode = false
  private set

 /**
  * The listener registered in init keeps this current. getNrStatusFromSam reads it first on R and
  * later, and returns 0 while it is still null.
  */
 private var mTelephonyDisplayInfo: TelephonyDisplayInfo? = null

 /* LG : lgu5GNetworkManager 초기화 */
 /* Samsung : ServiceState 변경 리스너 등록 */
 fun init(context: Context, isSupport5gModel: Boolean? = null, is5gUsim: Boolean? = null){
  // The context is stored before the maker-specific setup, because both setup methods read
  // this.context.
  this.context = context

  val sManufacturer = Build.MANUFACTURER
  // The maker name is matched ignoring case. Xiaomi shares the SAMSUNG reflective path. Other
  // makers get ETC, where the ENDC and NR readings are false, so they report LTE unless they are
  // on Wi-Fi.
  if (sManufacturer.equals("lge", ignoreCase = true)) {
   manufacturer = Manufacturer.LGE
   init5GNetworkManagerLg()
  } else if (sManufacturer.equals("samsung", ignoreCase = true) || sManufacturer.equals("xiaomi", ignoreCase = true)) {
   manufacturer = Manufacturer.SAMSUNG
   init5GNetworkManagerFromS()
  } else {
   manufacturer = Manufacturer.ETC
  }

  // Each call to init registers one more display-info listener, and nothing here removes it.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
   val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
   telephonyManager.listen(
    object : PhoneStateListener(){
     override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
      MLogger.d("aaaaaaaaaaaaaaaaaa mTelephonyDisplayInfo:: " + telephonyDisplayInfo)
      mTelephonyDisplayInfo = telephonyDisplayInfo
     }
    }, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED
   )
  }
 }

 private fun init5GNetworkManagerLg() {
  // A second init reuses the first manager. If construction throws, the field stays null and the
  // LG getters return their defaults: 1 for DCNR restriction and 4 for the indicator.
  if (lgu5GNetworkManager == null) {

   try {

    lgu5GNetworkManager = Lgu5GNetworkManager(this.context)

    lgu5GNetworkManager?.let {
     it.register5GNetworkCallback(object : Lgu5GNetworkManager.Callback {

      override fun on5GAvailable() {
       is5GBearer = false
       callback?.onConnect5G(is5GBearer)
      }

      override fun on5GUnavailable() {
       is5GBearer = false
       callback?.onConnect5G(is5GBearer)
      }

      // Of the four events, only bearer-added reports true to the callback.
      override fun on5GBearerAdded() {
       is5GBearer = true
       callback?.onConnect5G(is5GBearer)
      }

      override fun on5GBearerDeleted() {
       is5GBearer = false
       callback?.onConnect5G(is5GBearer)
      }
     })
    }

   } catch(e: java.lang.NoClassDefFoundError) {
    e.printStackTrace()
   } catch (e: java.lang.Exception){
    e.printStackTrace()
   }
  }
 }

 private var serviceState: ServiceState? = null

 @RequiresApi(Build.VERSION_CODES.O)
 fun init5GNetworkManagerFromS() {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
   try {
    val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // The current state is taken at registration, so the reflective getters have a value before
    // the first change event arrives.
    serviceState = telephonyManager.serviceState
    telephonyManager.listen(object : PhoneStateListener(){
     override fun onServiceStateChanged(serviceState: ServiceState) {
      super.onServiceStateChanged(serviceState)
      // The lookups below read the field, so it takes the new state first.
      this@Check5GManager.serviceState = serviceState
      // NR NSA Mode
      val isRestrictDcnr = getRestrictDcnrStatusFromSam() == 0 && getEndcStatusFromSam() == 1
      // ServiceState 조회 값 확인("nrState:: CONNECTED" = Connected 5G) 또는 nsaState 값 확인(3=Connected 5G)
      val isNR = getNrStatusFromSam() == 3 || getNrStatusFromSam() == 2
      // Example: restriction 0, ENDC 1 and NR 2 give true. An ERROR_CODE from either reflective
      // call gives false.
      this@Check5GManager.callback?.onConnect5G(isRestrictDcnr && isNR)
     }
    }, PhoneStateListener.LISTEN_SERVICE_STATE)
   } catch (e: NoClassDefFoundError) {
    e.printStackTrace()
   } catch (e: IllegalStateException) {
    e.printStackTrace()
   } catch (e: java.lang.Exception) {
    e.printStackTrace()
   }
  }
 }

 /**
  * A new callback replaces the previous one, so only the latest receives events from either
  * listener path.
  */
 fun initCallback(callback : Callback) {
  this.callback = callback
 }


 fun setDebugMode(isDebugMode: Boolean, support5GNetwork: Support5GNetwork){
 }

 /**
  * 5G Network 지원 가능 여부
  */
 @RequiresApi(Build.VERSION_CODES.Q)
 fun isSupport5GNetwork(): Boolean {
  // Every status except NOT_SUPPORT counts. Outside debug mode getConnStatus5G never returns
  // NOT_SUPPORT, so there this returns true.
  val connStatus = getConnStatus5G()
  return (connStatus == Support5GNetwork.SUPPORT_AND_CONN_5G ||
    connStatus == Support5GNetwork.SUPPORT_AND_CONN_LTE ||
    connStatus == Support5GNetwork.SUPPORT_AND_CONN_WIFI)
 }

 /**
  * 5G Network 지원 && 5G 연결 여부
  */
 @RequiresApi(Build.VERSION_CODES.Q)
 fun isSupport5GNetworkAndAvailable(): Boolean {
  val connStatus = getConnStatus5G()
  return (connStatus == Support5GNetwork.SUPPORT_AND_CONN_5G)
 }

 /**
  * 5G
  */
 @RequiresApi(Build.VERSION_CODES.Q)
 fun isConn5gOnly(): Boolean {
  // This narrows a 5G status further. On LG the indicator must be exactly 0. On Samsung the NR
  // reading must be 3, so an NSA override, which reads 2, gives false.
  val connStatus = getConnStatus5G()

  var res = false
  when(connStatus) {
   Support5GNetwork.SUPPORT_AND_CONN_5G -> {
    res = if (isDebugMode) {
     true
    } else {
     when (manufacturer) {
      Manufacturer.LGE -> {
       getEndcStatusFromLG() == 0
      }
      Manufacturer.SAMSUNG -> {
       getNrStatusFromSam() == 3
      }
      else -> false
     }
    }
   }
   else -> {}
  }
  return res
 }

 @RequiresApi(Build.VERSION_CODES.Q)
 fun isConnLTE(): Boolean {
  val connStatus = getConnStatus5G()
  // NOT_SUPPORT counts as LTE here, but Wi-Fi does not.
  return (connStatus == Support5GNetwork.SUPPORT_AND_CONN_LTE || connStatus == Support5GNetwork.NOT_SUPPORT)
 }

 @RequiresApi(Build.VERSION_CODES.Q)
 fun getConnStatus5G(): Support5GNetwork {
  // In debug mode the stored status is returned without radio checks. A stored LTE status becomes
  // WIFI while the network utility reports Wi-Fi.
  if (isDebugMode) {
   MLogger.d("isDebugMode:: " + support5GNetwork)
   val isWifi = context?.let { NetworkUtility.getNetworkInfo(it)  } == "WIFI"
   return if (support5GNetwork == Support5GNetwork.SUPPORT_AND_CONN_LTE && isWifi) {
    Support5GNetwork.SUPPORT_AND_CONN_WIFI
   } else {
    support5GNetwork
   }
  }
  // Wi-Fi is checked before any radio reading. Example on Samsung: ENDC 1 and NR 2 give
  // SUPPORT_AND_CONN_5G, and ENDC equal to ERROR_CODE gives SUPPORT_AND_CONN_LTE.
  if (context?.let { NetworkUtility.getNetworkInfo(it) } == "WIFI") {
   return Support5GNetwork.SUPPORT_AND_CONN_WIFI
  } else {
   val isEndc = getEndcStatus() // Endc status
   val isNr = getNrStatus() // DC status

   if (isEndc && isNr) {
    return Support5GNetwork.SUPPORT_AND_CONN_5G
   } else {
    return Support5GNetwork.SUPPORT_AND_CONN_LTE
   }
  }
 }

 @RequiresApi(Build.VERSION_CODES.Q)
 private fun getRestrictDcnrStatus() : Boolean {
  // This is true only when the maker's reading is 0. With no LG manager the reading is 1, so it is
  // false.
  return when (manufacturer) {
   Manufacturer.LGE -> {
    return getRestrictDcnrStatusFromLG() == 0
   }
   Manufacturer.SAMSUNG -> {
    return getRestrictDcnrStatusFromSam() == 0
   }
   else -> false
  }
 }

 @RequiresApi(Build.VERSION_CODES.Q)
 private fun getRestrictDcnrStatusFromLG() : Int{
  try {
   return if (lgu5GNetworkManager != null) {
    lgu5GNetworkManager!!.restrictDcnrStatus
   } else {
    1
   }
  } catch ( e : java.lang.Exception) {
   e.printStackTrace()
  } catch ( e : java.lang.Error) {
   e.printStackTrace()
  }
  return 1
 }

 @RequiresApi(Build.VERSION_CODES.Q)
 private fun getRestrictDcnrStatusFromSam() : Int {
  try {
   // getMethod finds a public method by name with no arguments. A null state, a lookup failure or
   // a non-Int result all end at ERROR_CODE.
   val cls: Class<*>? = serviceState?.javaClass
   var restrictDcnrStatus: Method? = null
   if(serviceState != null && cls != null) {
    restrictDcnrStatus = cls.getMethod("getRestrictDcnrStatus")
   }
   if(restrictDcnrStatus != null) {
    return restrictDcnrStatus.invoke(serviceState) as Int
   }
  } catch (e: Exception) {
   e.printStackTrace()
  } catch (e: Error){
   e.printStackTrace()
  }
  return ERROR_CODE
 }

 /**
  * dual connectivity 5G NR 지원
  */
 @RequiresApi(Build.VERSION_CODES.Q)
 private fun getEndcStatus() : Boolean {
  return when (manufacturer) {
   Manufacturer.LGE -> {
    // An LG indicator of 0 or 1 counts as ENDC. With no manager the reading is 4, which gives
    // false. If the manager call throws, the reading is 1, which gives true.
    getEndcStatusFromLG().let {
     (it == 1 || it == 0)
    }
   }
   Manufacturer.SAMSUNG -> {
    getEndcStatusFromSam() == 1
   }
   else -> false
  }
 }

 @RequiresApi(Build.VERSION_CODES.Q)
 private fun getEndcStatusFromLG() : Int{
  try {
   return if (lgu5GNetworkManager != null) {
    lgu5GNetworkManager!!.get5GIndicatorStatus()
   } else {
    4
   }
  } catch ( e : java.lang.Exception) {
   e.printStackTrace()
  } catch ( e : java.lang.Error) {
   e.printStackTrace()
  }
  return 1
 }

 @RequiresApi(Build.VERSION_CODES.Q)
 private fun getEndcStatusFromSam() : Int {

  try {
   val cls: Class<*>? = serviceState?.javaClass
   var endcStatus: Method? = null
   if(serviceState != null && cls != null) {
    endcStatus = cls.getMethod("getEndcStatus")
   }
   if(endcStatus != null) {
    return endcStatus.invoke(serviceState) as Int
   }
  } catch (e: Exception) {
   e.printStackTrace()
  } catch (e: Error){
   e.printStackTrace()
  }
  return ERROR_CODE
 }

 @RequiresApi(Build.VERSION_CODES.Q)
 private fun getNrStatus() : Boolean  {
  return when (manufacturer) {
   Manufacturer.LGE -> {
    getNrStatusFromLG()
   }
   Manufacturer.SAMSUNG -> {
    getNrStatusFromSam().let {
     (it == 3 || it == 2)
    }
   }
   else -> false
  }
 }

 @RequiresApi(Build.VERSION_CODES.Q)
 private fun getNrStatusFromSam() : Int{
  // On R and later the display info decides first: a network type of NR gives 3, and an NSA or NSA
  // mmWave override gives 2. Any other non-null value falls through to string parsing, and a null
  // value returns 0.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
   mTelephonyDisplayInfo?.let {
    if (it.networkType == TelephonyManager.NETWORK_TYPE_NR) {
     return 3
    } else if (it.overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
      || it.overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE) {
     return 2
    }
   } ?: return 0
  }

  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
   var nrState = -1
   var stateString = serviceState.toString()
   MLogger.d("serviceState:: " + serviceState)
   // ServiceState 문자열에서 DataSpecificRegistrationInfo 이후의 nrState 값을 추출
   stateString = stateString.split("DataSpecificRegistrationInfo").getOrNull(1)
    ?.split("nrState=")?.getOrNull(1) ?: ""
   MLogger.d("nrState:: " + stateString)
   // NOT_RESTRICTED is tested before RESTRICTED because it contains that word. All tests run on
   // the whole text after "nrState=", so a tail starting "CONNECTED" gives 3.
   if(stateString.contains("NONE")){
    nrState = -1
   } else if (stateString.contains("NOT_RESTRICTED")) {
    nrState = 2
   } else if (stateString.contains("RESTRICTED")) {
    nrState = 1
   } else if (stateString.contains("CONNECTED")) {
    nrState = 3
   } else {
    nrState = ERROR_CODE
   }
   return nrState
  } else {
   // Below Q the NR status is read reflectively from ServiceState instead of parsed from its text.
   try {
    val cls: Class<*>? = serviceState?.javaClass
    var nrStatus: Method? = null
    if(serviceState != null && cls != null) {
     nrStatus = cls.getMethod("getNrStatus")
    }
    if(nrStatus != null) {
     return nrStatus.invoke(serviceState) as Int
    }
   } catch (e: Exception) {
    e.printStackTrace()
   } catch (e: Error){
    e.printStackTrace()
   }
   return ERROR_CODE
  }
 }

 @RequiresApi(Build.VERSION_CODES.Q)
 private fun getNrStatusFromLG() : Boolean {
  // Because this is constant, LG's 5G result in getConnStatus5G depends only on the indicator
  // reading.
  return true
 }

}
