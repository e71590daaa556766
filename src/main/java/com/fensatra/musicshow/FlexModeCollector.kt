/*
 * Turns each window-layout update from the Jetpack WindowManager flow into fold-state actions sent
 * to Dart over the main method channel. observeFlexMode collects the flow into an instance of this
 * class, so emit runs once per layout update. Each send goes through the activity's current
 * Flutter engine and is skipped without error while that engine is null.
 */
package com.fensatra.musicshow

import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo

import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.MLogger

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.flow.FlowCollector

class FlexModeCollector(private val activity: SplashActivity) : FlowCollector<WindowLayoutInfo> {

    override suspend fun emit(value: WindowLayoutInfo) {
        MLogger.d("flutter", "newWindowLayoutInfo = $value")
        // An empty feature list means no fold is reported, and that is sent as the close action.
        if (value.displayFeatures.isEmpty()) {
            activity.flutterEngine?.let { engine ->
                MethodChannel(
                    engine.dartExecutor.binaryMessenger,
                    "com.fensatra.musicshow.methodchannel"
                ).invokeMethod(
                    Constants.MethodChannelAction.ACTION_CLOSE_FLEX_DEVICE,
                    null
                )
            }
        } else {
            // Each FoldingFeature sends its own action, so several folds send several. If the list
            // holds only non-folding features, nothing is sent at all, not even the close action.
            for (feature in value.displayFeatures) {
                if (feature is FoldingFeature) {
                    if (feature.state == FoldingFeature.State.HALF_OPENED) {
                        activity.flutterEngine?.let { engine ->
                            MethodChannel(
                                engine.dartExecutor.binaryMessenger,
                                "com.fensatra.musicshow.methodchannel"
                            ).invokeMethod(
                                Constants.MethodChannelAction.ACTION_HALF_FLEX_DEVICE,
                                null
                            )
                        }
                    } else if (feature.state == FoldingFeature.State.FLAT) {
                        activity.flutterEngine?.let { engine ->
                            MethodChannel(
                                engine.dartExecutor.binaryMessenger,
                                "com.fensatra.musicshow.methodchannel"
                            ).invokeMethod(
                                Constants.MethodChannelAction.ACTION_OPEN_FLEX_DEVICE,
                                null
                            )
                        }
                    }
                }
            }
        }
    }

}
