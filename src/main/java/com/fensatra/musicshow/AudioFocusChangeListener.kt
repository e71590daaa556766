/*
 * Forwards audio-focus changes to Dart: invoked with true on focus loss and false on gain, it
 * sends the matching action, with no arguments, over the engine's audio-state method channel.
 */
package com.fensatra.musicshow

import com.fensatra.musicshow.utilities.Constants

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class AudioFocusChangeListener(private val flutterEngine: FlutterEngine) : (Boolean) -> Unit {
    /**
     * Both branches build a new channel wrapper with the same name, so only the method name tells
     * Dart which way focus moved.
     */
    override fun invoke(lossFocus: Boolean) {
        if (lossFocus) {
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "com.fensatra.musicshow.methodchannel.audio.state"
            ).invokeMethod(
                Constants.MethodChannelAction.ACTION_AUDIO_FOCUS_LOSS,
                null
            )
        } else {
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "com.fensatra.musicshow.methodchannel.audio.state"
            ).invokeMethod(
                Constants.MethodChannelAction.ACTION_AUDIO_FOCUS_GAIN,
                null
            )
        }
    }

}
