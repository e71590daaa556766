package com.fensatra.musicshow

import android.content.Context
import android.content.IntentFilter
import android.os.Build

import com.fensatra.musicshow.utilities.CallStateChangeReceiver
import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.SimStateChangeReceiver

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class SplashActivity : FlutterActivity() {
    var mIsPermissionComplete = false
    var mCallStateChangeReceiver = CallStateChangeReceiver()
    private val mSimStateChangeReceiver = SimStateChangeReceiver()

    // 전화번호가 바뀌면 SIM 변경과 같은 팝업을 띄운다.
    var mSimChangeCallback: () -> Unit = {
        flutterEngine?.let { SimStateListenerImpl(it).onSimStateChanged() }
    }

    public override val flutterEngine: FlutterEngine?
        get() = super.flutterEngine

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        MethodChannel(messenger, "com.fensatra.musicshow.methodchannel").setMethodCallHandler { call, result ->
            when (call.method) {
                Constants.MethodChannelAction.ACTION_PERMISSION_COMPLETE ->
                    PermissionCompleteAction(this, result, flutterEngine).invoke()
                else -> result.notImplemented()
            }
        }

        val simFilter = IntentFilter("android.intent.action.SIM_STATE_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mSimStateChangeReceiver, simFilter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(mSimStateChangeReceiver, simFilter)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(mSimStateChangeReceiver)
        super.onDestroy()
    }
}
