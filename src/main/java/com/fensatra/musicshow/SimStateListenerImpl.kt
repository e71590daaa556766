/*
 * Asks Dart to show the SIM-change popup, with no arguments, each time a SIM state change is
 * reported.
 */
package com.fensatra.musicshow

import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.SimStateChangeListener

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class SimStateListenerImpl(private val flutterEngine: FlutterEngine) : SimStateChangeListener {
    override fun onSimStateChanged() {
        // Runs the interface's default implementation before notifying Dart.
        super.onSimStateChanged()

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.fensatra.musicshow.methodchannel.popup").invokeMethod(Constants.MethodChannelAction.ACTION_SHOW_SIM_CHANGE_POPUP,null)
    }
}
