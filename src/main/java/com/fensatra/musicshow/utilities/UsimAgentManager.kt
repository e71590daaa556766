/*
 * Fetches the ICCID through an external agent service in steps: version check, bind, service state
 * check, ICCID request, disconnect. Each step writes a state field and then invokes its own
 * callback, and the caller reads the state through a getter and starts the next step.
 * UsimAgentManagerInit must run first, and callbacks must be set before the step that fires them.
 * A progress popup is sent to Flutter when the version check starts and hidden on disconnect.
 */
package com.fensatra.musicshow.utilities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.priralio.tsmproxy.IUsimAgent
import com.priralio.usimlib.TsmUtil
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * USIM Agent 앱을 통해 ICCID를 얻는다.
 * 버전 체크(TSM 서버) -> 서비스 연결 -> 서비스 상태 확인 -> ICCID 요청 -> 결과 전달 -> 연결 해제
 */
class UsimAgentManager private constructor() {

    /**
     * value is what getIccid sends as its failure string: POPUP_TYPE_FAIL gives "3".
     */
    enum class ResultType(val value: Int) {
        SUCCESS(0),
        POPUP_TYPE_INSTALL(1),
        POPUP_TYPE_UPDATE(2),
        POPUP_TYPE_FAIL(3)
    }

    companion object {
        const val USIM_AGENT_PACKAGE = "com.priralio.tsmproxy"
        const val USIM_AGENT_SERVICE_ACTION = "com.priralio.tsmproxy.USIM_AGENT"

        @Volatile
        private var instance: UsimAgentManager? = null

        @JvmStatic
        fun getInstance(): UsimAgentManager {
            // Double-checked locking on the @Volatile field gives one instance across threads.
            return instance ?: synchronized(this) {
                instance ?: UsimAgentManager().also { instance = it }
            }
        }
    }

    private var mContext: Context? = null
    private var mMessenger: BinaryMessenger? = null
    private var mAgent: IUsimAgent? = null
    private var mServiceConnected = false
    private var mBound = false
    /**
     * Both states start as POPUP_TYPE_FAIL, so reading before a step finishes reports failure.
     */
    private var mVersionCheck = ResultType.POPUP_TYPE_FAIL
    private var mServiceState = ResultType.POPUP_TYPE_FAIL

    /**
     * One slot per step; setting one replaces the earlier callback.
     */
    private var mVersionCheckCallback: (() -> Unit)? = null
    private var mServiceConnectCallback: (() -> Unit)? = null
    private var mServiceStateCallback: (() -> Unit)? = null
    private var mResultCallback: ((Boolean, String) -> Unit)? = null

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder that is not IUsimAgent leaves the service marked not connected, and the
            // callback still fires so the caller can read isServiceConnectionState.
            mAgent = service as? IUsimAgent
            mServiceConnected = mAgent != null
            MLogger.d("TsmLog", "onServiceConnected : $mServiceConnected")
            mServiceConnectCallback?.invoke()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mAgent = null
            mServiceConnected = false
        }
    }

    /**
     * Sets the context and messenger that later steps need and resets the flags; the callbacks,
     * mAgent and mBound are kept.
     */
    fun UsimAgentManagerInit(context: Context, messenger: BinaryMessenger?) {
        mContext = context
        mMessenger = messenger
        mServiceConnected = false
        mVersionCheck = ResultType.POPUP_TYPE_FAIL
        mServiceState = ResultType.POPUP_TYPE_FAIL
    }

    // 서버 연결전 Agent Version Check, 설치 또는 업데이트가 필요하면 설치창을 띄운다.
    fun checkUsimAgentVersion(context: Context) {
        // The popup stays up until setUsimAgentDisconnectFromService hides it.
        showProgressPopup(true)
        TsmUtil.requestVersionCheck(context) { result ->
            val resultCode = result.optInt("resultCode", TsmUtil.VERSION_CODE_ERROR)
            MLogger.d("TsmLog", "version check resultCode :: $resultCode")
            mVersionCheck = when (resultCode) {
                TsmUtil.VERSION_CODE_LATEST, TsmUtil.VERSION_CODE_SELECTION -> ResultType.SUCCESS
                TsmUtil.VERSION_CODE_NOT_INSTALLED -> ResultType.POPUP_TYPE_INSTALL
                TsmUtil.VERSION_CODE_REQUIRE -> ResultType.POPUP_TYPE_UPDATE
                else -> ResultType.POPUP_TYPE_FAIL
            }
            // An install failure is only logged; the state stays INSTALL or UPDATE and the
            // callback still runs.
            if (mVersionCheck == ResultType.POPUP_TYPE_INSTALL || mVersionCheck == ResultType.POPUP_TYPE_UPDATE) {
                try {
                    TsmUtil.installUsimAgent(context)
                } catch (e: Exception) {
                    MLogger.e("TsmLog", "installUsimAgent : ${e.message}")
                }
            }
            mVersionCheckCallback?.invoke()
        }
    }

    fun setUsimAgentVersionCheckCallback(callback: () -> Unit) {
        mVersionCheckCallback = callback
    }

    fun getUsimAgentVersionCheck(): ResultType = mVersionCheck

    fun setConnectService() {
        // Without a prior Init, it returns without firing the callback.
        val context = mContext ?: return
        val intent = Intent(USIM_AGENT_SERVICE_ACTION).setPackage(USIM_AGENT_PACKAGE)
        // A SecurityException counts as not bound.
        mBound = try {
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            false
        }
        // On a failed bind, the connect callback fires here with connected false; on success, it
        // fires from onServiceConnected.
        if (!mBound) {
            mServiceConnected = false
            mServiceConnectCallback?.invoke()
        }
    }

    fun setUsimAgentServiceConnectCallback(callback: () -> Unit) {
        mServiceConnectCallback = callback
    }

    fun isServiceConnectionState(): Boolean = mServiceConnected

    fun setSerivceState() {
        // With no agent, the state is POPUP_TYPE_FAIL.
        mServiceState = if (mAgent?.getServiceState() == IUsimAgent.STATE_READY) ResultType.SUCCESS else ResultType.POPUP_TYPE_FAIL
        mServiceStateCallback?.invoke()
    }

    fun setUsimAgentServiceStateCallback(callback: () -> Unit) {
        mServiceStateCallback = callback
    }

    fun getServiceState(): ResultType = mServiceState

    fun getIccid() {
        // A null agent or an empty ICCID both report (false, "3").
        val iccid = mAgent?.getIccid() ?: ""
        if (iccid.isEmpty()) {
            mResultCallback?.invoke(false, ResultType.POPUP_TYPE_FAIL.value.toString())
        } else {
            mResultCallback?.invoke(true, iccid)
        }
    }

    fun setResultCallback(callback: (Boolean, String) -> Unit) {
        mResultCallback = callback
    }

    fun setUsimAgentDisconnectFromService() {
        // It unbinds only when bound, and clears the flag so a second call does not unbind again.
        if (mBound) {
            mContext?.unbindService(mConnection)
            mBound = false
        }
        mAgent = null
        mServiceConnected = false
        showProgressPopup(false)
    }

    private fun showProgressPopup(isShow: Boolean) {
        // Without a messenger, no popup call is made.
        mMessenger?.let {
            MethodChannel(it, "com.fensatra.musicshow.methodchannel")
                .invokeMethod(Constants.MethodChannelAction.USIM_AGENT_PROGRESS_POPUP, isShow)
        }
    }
}
