/*
 * Once permissions are granted, registers the SIM, call-state and audio-focus listeners that push
 * events to Dart. It then answers the pending Flutter call with true.
 */
package com.fensatra.musicshow

import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.MLogger
import com.fensatra.musicshow.utilities.SimStateChangeReceiver
import com.fensatra.musicshow.utilities.USimManager

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class PermissionCompleteAction(
    private val activity: SplashActivity,
    private val result: MethodChannel.Result,
    private val flutterEngine: FlutterEngine
) : () -> Unit {

    override fun invoke() {
        // The flag is set before any registration, so every later invocation skips all
        // registration and does not reply to its result.
        if (!activity.mIsPermissionComplete) {
            activity.mIsPermissionComplete = true

            // s2. usim callback 등록
            USimManager.getInstance(activity).init(activity.mSimChangeCallback)
            SimStateChangeReceiver.setListener(SimStateListenerImpl(flutterEngine))

            // s3.call event 등록
            activity.mCallStateChangeReceiver.setListener(CallStateListenerImpl(flutterEngine))
            // Because this uses LocalBroadcastManager, the receiver hears only in-app broadcasts
            // sent with that action, not system broadcasts.
            LocalBroadcastManager.getInstance(activity.applicationContext).registerReceiver(
                activity.mCallStateChangeReceiver,
                IntentFilter(Constants.CallStateAction.ACTION_LOCAL_CALL_STATE_CHANGE)
            )

            // s4. audio focus 등록
            (activity.application as MyApplication).mAudioFocusHelper?.requestAudioFocus(
                activity,
                AudioFocusChangeListener(flutterEngine)
            )

            // The reply comes only after all registrations. The audio-focus request is skipped
            // without error when the application's helper is null.
            MLogger.e("flutter", "permissionComplete : result")
            result.success(true)
        }
    }

}
