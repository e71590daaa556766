/*
 * Replies to a pending Flutter call with the boolean, posted onto the activity's UI thread.
 */
package com.fensatra.musicshow

import io.flutter.plugin.common.MethodChannel

class UiResultCallback(
    private val activity: SplashActivity,
    private val result: MethodChannel.Result
) : (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        activity.runOnUiThread { result.success(p1) }
    }
}
