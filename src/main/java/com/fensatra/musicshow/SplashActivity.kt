/*
 * Flutter host activity that bridges Dart and native code. One method channel dispatches each call
 * by name to network and device queries, SNS login, VR playback, download control, the media
 * notification, the ad SDK and PlayerManager, and every branch answers through result. Three
 * platform view factories and four broadcast receivers are set up in configureFlutterEngine, and
 * onDestroy unregisters the receivers. The VR player is started for a result, so its errors return
 * through onActivityResult to Dart.
 */
package com.fensatra.musicshow

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fensatra.musicshow.download.constant.DownLoadConst
import com.fensatra.musicshow.download.database.DownloadFileTable
import com.fensatra.musicshow.download.service.DownloadManagerService
import com.fensatra.musicshow.download.service.downloadmanager.ThinDownloadManager
import com.fensatra.musicshow.download.service.model.UpdownInfo
import com.fensatra.musicshow.download.utils.Check5GManager
import com.fensatra.musicshow.download.utils.makeDownloadVideoDataMap
import com.fensatra.musicshow.notification.MediaNotificationService
import com.fensatra.musicshow.player.PlayerManager
import com.fensatra.musicshow.snslogin.SNSLoginManager
import com.fensatra.musicshow.utilities.AdManager
import com.fensatra.musicshow.utilities.CallStateChangeReceiver
import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.DataSaverChangeReceiver
import com.fensatra.musicshow.utilities.DataSaverListener
import com.fensatra.musicshow.utilities.DeviceUtility
import com.fensatra.musicshow.utilities.NetworkUtility
import com.fensatra.musicshow.utilities.SimStateChangeReceiver
import com.fensatra.musicshow.view.AdPlayerViewFactory
import com.fensatra.musicshow.view.PlayerViewFactory

import com.google.gson.Gson

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import unnamed.NativeToFlutterBroadcastReceiver
import unnamed.UtvWebViewFactory

class SplashActivity : FlutterActivity(), DataSaverListener {
    companion object {
        /**
         * Request code that onActivityResult matches to forward VR player errors.
         */
        const val REQUEST_VR_PLAYER = 1001
    }

    /**
     * Only gates the one-time network setup in the permission-complete branch; nothing in this
     * class sets it to true.
     */
    var mIsPermissionComplete = false
    var mCallStateChangeReceiver = CallStateChangeReceiver()
    private val mSimStateChangeReceiver = SimStateChangeReceiver()
    private val mDataSaverChangeReceiver = DataSaverChangeReceiver()
    private val mScope = MainScope()
    private var mDownloadReceiver: NativeToFlutterBroadcastReceiver? = null
    /**
     * mMediaNotificationBound is true from a successful bindService until hideMediaNotification;
     * mMediaNotificationService is non-null only between onServiceConnected and hide or
     * disconnect.
     */
    private var mMediaNotificationBound = false
    private var mMediaNotificationService: MediaNotificationService? = null

    // 미디어 알림 서비스: 연결되면 알림 버튼이 부를 채널을 넘겨준다.
    private val mMediaNotificationConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of any other type is ignored, leaving mMediaNotificationService null.
            val notificationService = (service as? MediaNotificationService.LocalBinder)?.service ?: return
            // Uses the same channel name as configureFlutterEngine, so notification buttons reach
            // the Dart handler; the channel is null when no engine is attached.
            notificationService.setMethodChannel(flutterEngine?.let { MethodChannel(it.dartExecutor.binaryMessenger, "com.fensatra.musicshow.methodchannel") })
            mMediaNotificationService = notificationService
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mMediaNotificationService = null
        }
    }

    // 전화번호가 바뀌면 SIM 변경과 같은 팝업을 띄운다.
    var mSimChangeCallback: () -> Unit = {
        flutterEngine?.let { SimStateListenerImpl(it).onSimStateChanged() }
    }

    /**
     * Widens the inherited getter to public so other classes can reach the engine.
     */
    public override val flutterEngine: FlutterEngine?
        get() = super.flutterEngine

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Each branch replies through result exactly once, either at once or later from a
        // callback; unknown method names get notImplemented.
        MethodChannel(messenger, "com.fensatra.musicshow.methodchannel").setMethodCallHandler { call, result ->
            when (call.method) {
                Constants.MethodChannelAction.ACTION_PERMISSION_COMPLETE -> {
                    // Telephony display info and the 5G check are started only while the flag is
                    // false; PermissionCompleteAction runs on every call.
                    if (!mIsPermissionComplete) {
                        NetworkUtility.getTelephonyDisplayInfo(this, null)
                        Check5GManager.getInstance().init(this)
                    }
                    PermissionCompleteAction(this, result, flutterEngine).invoke()
                }
                Constants.MethodChannelAction.ACTION_GET_NETWORK_INFO -> result.success(NetworkUtility.getNetworkInfo(this))
                Constants.MethodChannelAction.ACTION_GET_CARRIER -> result.success(NetworkUtility.getCarrier(this))
                Constants.MethodChannelAction.ACTION_GET_ROAMING_STATUS -> result.success(NetworkUtility.checkRoamingStatus(this))
                Constants.MethodChannelAction.ACTION_GET_DATA_SAVER -> result.success(NetworkUtility.checkDataSaver(this))
                Constants.MethodChannelAction.ACTION_GET_PHONE_NUMBER -> result.success(DeviceUtility.getPhoneNumber(this))
                Constants.MethodChannelAction.ACTION_GET_APP_UUID -> result.success(DeviceUtility.getUUID(this))
                Constants.MethodChannelAction.ACTION_GET_UTV_MEID -> result.success(DeviceUtility.getMEID(this))
                Constants.MethodChannelAction.ACTION_GET_ANDROID_SOFT_NAVIGATOR_HEIGHT -> result.success(DeviceUtility.getSoftNavigatorHeight(this))
                Constants.MethodChannelAction.ACTION_GET_ANDROID_STATUS_BAR_HEIGHT -> result.success(DeviceUtility.getStatusBarHeight(this))
                // Answered later by IccidResultCallback, not in this branch.
                Constants.MethodChannelAction.ACTION_GET_ICCID ->
                    DeviceUtility.checkUsimAgent(this, messenger, IccidResultCallback(result))
                // Both login types answer result asynchronously from their listener.
                Constants.MethodChannelAction.ACTION_SNS_LOGIN_TWITTER ->
                    SNSLoginManager(this).login(SNSLoginManager.SNSLoginType.Twitter, SnsTokenLoginListener(result))
                Constants.MethodChannelAction.ACTION_SNS_LOGIN_APPLE ->
                    SNSLoginManager(this).login(SNSLoginManager.SNSLoginType.Apple, SnsLoginListener(result))
                Constants.MethodChannelAction.VR_PLAY_VR, Constants.MethodChannelAction.VR_PLAY_STREAMING -> {
                    playVR(call.arguments as? Map<*, *>)
                    // True is sent as soon as the activity is started, not when playback ends.
                    result.success(true)
                }
                Constants.MethodChannelAction.VR_DOWNLOAD -> {
                    // DownloadData 를 JSON(문자열 또는 map)으로 받는다.
                    val json = call.arguments as? String ?: Gson().toJson(call.arguments)
                    val data = Gson().fromJson(json, DownLoadConst.DownloadData::class.java)
                    // The reply is whatever DownloadManagerService.start returns for the converted
                    // request.
                    result.success(DownloadManagerService.start(this, DownLoadConst.DownloadData.convertTo(data)))
                }
                Constants.MethodChannelAction.VR_DOWNLOAD_LIST ->
                    result.success(DownloadFileTable.getInstance(this).selectAll().map { makeDownloadVideoDataMap(it) })
                Constants.MethodChannelAction.PAUSE_DOWNLOAD,
                Constants.MethodChannelAction.RESUME_DOWNLOAD,
                Constants.MethodChannelAction.CANCEL_DOWNLOAD,
                Constants.MethodChannelAction.VR_DELETE_CONTENTS -> {
                    // 대상 콘텐츠 ID 목록(또는 하나)
                    val contentIds = (call.arguments as? List<*>)?.map { it.toString() } ?: listOfNotNull(call.arguments?.toString())
                    // Example: ["7", 9] gives ids "7" and "9"; a single 7 gives ["7"]; null
                    // arguments give an empty list, so controlDownloads returns false.
                    result.success(controlDownloads(call.method, contentIds))
                }
                Constants.MethodChannelAction.ACTION_UPDATE_MEDIA_NOTIFICATION -> {
                    updateMediaNotification(call.arguments as? Map<*, *>)
                    result.success(true)
                }
                Constants.MethodChannelAction.ACTION_HIDE_MEDIA_NOTIFICATION -> {
                    hideMediaNotification()
                    result.success(true)
                }
                Constants.MethodChannelAction.ACTION_INIT_AD_SDK -> {
                    // A missing or non-string argument is passed as an empty string.
                    AdManager.initAdSdk(this, call.arguments as? String ?: "")
                    result.success(true)
                }
                // 광고 요청은 최대 3초까지 기다리므로 메인 스레드 밖에서 한다.
                Constants.MethodChannelAction.ACTION_REQUEST_ADS_INFO_FROM_AD_SDK -> {
                    val adInfo = call.arguments as? String ?: ""
                    // Daemon thread, so it does not keep the process alive; the reply is posted
                    // back to the UI thread because Flutter channel replies belong on the main
                    // thread.
                    Thread {
                        val adsInfo = AdManager.requestAdsInfo(adInfo)
                        runOnUiThread { result.success(adsInfo) }
                    }.apply { isDaemon = true }.start()
                }
                Constants.MethodChannelAction.ACTION_SEND_AD_REPORT -> {
                    AdManager.sendReport(call.arguments as? String ?: "")
                    result.success(true)
                }
                Constants.MethodChannelAction.ACTION_SET_CARM -> {
                    @Suppress("UNCHECKED_CAST")
                    val userDataMap = call.arguments as? HashMap<String, String> ?: HashMap()
                    PlayerManager.setCarm(this, userDataMap, UiResultCallback(this, result))
                }
                else -> result.notImplemented()
            }
        }

        // These view type ids must match the ones the Dart side uses to create platform views.
        flutterEngine.platformViewsController.registry.registerViewFactory("com.fensatra.musicshow.player", PlayerViewFactory(messenger))
        flutterEngine.platformViewsController.registry.registerViewFactory("com.fensatra.musicshow.ad.player", AdPlayerViewFactory(messenger))
        flutterEngine.platformViewsController.registry.registerViewFactory("com.fensatra.musicshow.utv.webview", UtvWebViewFactory(messenger))

        // Receives only in-process local broadcasts and forwards them to Dart; kept in a field so
        // onDestroy can unregister it.
        mDownloadReceiver = NativeToFlutterBroadcastReceiver(messenger).also {
            LocalBroadcastManager.getInstance(this).registerReceiver(it, NativeToFlutterBroadcastReceiver.createIntentFilter())
        }

        register(mSimStateChangeReceiver, IntentFilter("android.intent.action.SIM_STATE_CHANGED"))
        // The listener is set before registering, so the first data saver broadcast already
        // reaches onDataSaverChanged.
        mDataSaverChangeReceiver.setListener(this)
        register(mDataSaverChangeReceiver, IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED))
        // Runs in mScope, so it stops when onDestroy cancels the scope.
        mScope.launch { observeFlexMode(this@SplashActivity) }
    }

    // 미디어 알림: 처음에는 서비스에 정보를 넘겨 연결하고, 연결된 뒤에는 재생/일시정지 상태만 바꾼다.
    private fun updateMediaNotification(arguments: Map<*, *>?) {
        // Only the exact string "Y" means paused; a missing or other value means playing.
        val isPause = "Y" == arguments?.get("IS_PAUSE")
        // Once connected, only the pause state is forwarded and the other keys are ignored.
        mMediaNotificationService?.let { return it.update(isPause) }
        // While a bind is pending, calls return here without effect until onServiceConnected sets
        // the service.
        if (mMediaNotificationBound) return
        val intent = Intent(this, MediaNotificationService::class.java)
        // Only String values are copied into the intent; other types are dropped.
        for (key in listOf("IS_LIVE", "ALBUM_NAME", "ARTIST_NAME", "THUMB_URL", "IS_PAUSE")) {
            (arguments?.get(key) as? String)?.let { intent.putExtra(key, it) }
        }
        // A failed bind stores false, so the next call tries to bind again.
        mMediaNotificationBound = bindService(intent, mMediaNotificationConnection, Context.BIND_AUTO_CREATE)
    }

    private fun hideMediaNotification() {
        // The flag is cleared before unbindService, so a second call neither hides nor unbinds
        // again.
        mMediaNotificationService?.hideMediaNotification()
        mMediaNotificationService = null
        if (mMediaNotificationBound) {
            mMediaNotificationBound = false
            unbindService(mMediaNotificationConnection)
        }
    }

    // 다운로드 일시정지 / 재개 / 취소 / 삭제
    private fun controlDownloads(method: String, contentIds: List<String>): Boolean {
        val table = DownloadFileTable.getInstance(this)
        // Ids with no row are skipped.
        val models = contentIds.mapNotNull { table.select(it) }
        for (model in models) {
            val info = UpdownInfo.fromModel(model)
            when (method) {
                Constants.MethodChannelAction.PAUSE_DOWNLOAD -> DownloadManagerService.pause(this, info)
                Constants.MethodChannelAction.RESUME_DOWNLOAD -> DownloadManagerService.resume(this, info)
                // 받는 중이면 서비스가 취소하며 파일과 행을 지우고, 아니면 여기서 지운다.
                else -> if (ThinDownloadManager.isRunning(info.taskId)) {
                    DownloadManagerService.cancel(this, info.taskId)
                } else {
                    File(model.filePath).delete()
                    table.delete(model.idx)
                }
            }
        }
        // True if at least one id matched a row, whatever each action did; for ids ["a","b"] with
        // only "a" stored, one model is handled and true is returned.
        return models.isNotEmpty()
    }

    // VR 플레이어 실행: VIDEO_INFO, USER_DATA, 재생 후 액션(VIDEO_INFO 의 AFTER_ACTION)
    @Suppress("UNCHECKED_CAST")
    private fun playVR(arguments: Map<*, *>?) {
        // Copied into HashMap so the extras are Serializable; a missing or mistyped entry becomes
        // an empty map.
        val videoInfo = HashMap(arguments?.get("VIDEO_INFO") as? Map<String, Any?> ?: emptyMap())
        val userData = HashMap(arguments?.get("USER_DATA") as? Map<String, String> ?: emptyMap())
        // AFTER_ACTION stays inside videoInfo and is also sent separately as "afterAction".
        val afterAction = videoInfo[Constants.VideoInfoKey.AFTER_ACTION] as? Map<*, *>
        val intent = Intent(this, VRActivity::class.java)
            .putExtra("VIDEO_INFO", videoInfo)
            .putExtra("USER_DATA", userData)
        if (afterAction != null) {
            // A missing actionType becomes TYPE_NONE, and target may be null.
            intent.putExtra("afterAction", DownLoadConst.AfterAction(
                afterAction["actionType"] as? String ?: DownLoadConst.AfterAction.TYPE_NONE,
                afterAction["target"] as? String
            ))
        }
        startActivityForResult(intent, REQUEST_VR_PLAYER)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without a VR_PLAYER_ERROR extra it returns before the request code is checked.
        val error = data?.getSerializableExtra("VR_PLAYER_ERROR") ?: return
        if (requestCode == REQUEST_VR_PLAYER) {
            flutterEngine?.let {
                MethodChannel(it.dartExecutor.binaryMessenger, "com.fensatra.musicshow.methodchannel")
                    .invokeMethod(Constants.MethodChannelAction.ACTION_VR_PLAYER_ERROR, error)
            }
        }
    }

    private fun register(receiver: BroadcastReceiver, filter: IntentFilter) {
        // RECEIVER_EXPORTED exists only from API 33, so older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    /**
     * Uses the separate popup channel, not the main method channel.
     */
    override fun onDataSaverChanged() {
        flutterEngine?.let {
            MethodChannel(it.dartExecutor.binaryMessenger, "com.fensatra.musicshow.methodchannel.popup")
                .invokeMethod(Constants.MethodChannelAction.ACTION_SHOW_DATA_SAVER_POPUP, null)
        }
    }

    override fun onDestroy() {
        // The flex-mode coroutine is stopped first, then the receivers registered in
        // configureFlutterEngine are removed before super.onDestroy.
        mScope.cancel()
        mDownloadReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        unregisterReceiver(mSimStateChangeReceiver)
        unregisterReceiver(mDataSaverChangeReceiver)
        super.onDestroy()
    }
}
