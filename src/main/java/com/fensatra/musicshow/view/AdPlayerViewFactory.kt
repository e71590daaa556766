/*
 * Builds one AdPlayerVideoView per Flutter platform view, giving it the shared messenger and the
 * id that names its channel; the creation arguments are ignored.
 */
package com.fensatra.musicshow.view

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class AdPlayerViewFactory(val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return AdPlayerVideoView(context, viewId, messenger)
    }
}
