/*
 * Relays telephony call-state changes to Dart as actions on the audio-state method channel, which
 * is also the channel the audio-focus listener uses.
 */
package com.fensatra.musicshow

import android.telephony.TelephonyManager

import com.fensatra.musicshow.utilities.CallStateChangeListener
import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.MLogger

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class CallStateListenerImpl(private val flutterEngine: FlutterEngine) : CallStateChangeListener {
    override fun onCallStateChanged(state: Int) {

        MLogger.d("KJS_CHECK", "onCallStateChanged state = $state")

        // Only idle and ringing are forwarded. Any other state, such as
        // TelephonyManager.CALL_STATE_OFFHOOK, is logged above but sends nothing, so Dart gets no
        // event while a call is in progress.
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                MethodChannel(
                    flutterEngine.dartExecutor.binaryMessenger,
                    "com.fensatra.musicshow.methodchannel.audio.state"
                ).invokeMethod(
                    Constants.MethodChannelAction.ACTION_CALL_STATE_IDLE,
                    null
                )
            }

            TelephonyManager.CALL_STATE_RINGING -> {
                MethodChannel(
                    flutterEngine.dartExecutor.binaryMessenger,
                    "com.fensatra.musicshow.methodchannel.audio.state"
                ).invokeMethod(
                    Constants.MethodChannelAction.ACTION_CALL_STATE_RINGING,
                    null
                )
            }
        }
    }

}
