/*
 * Creates the native player view that Flutter embeds as a platform view, handing it the view id,
 * creation arguments and shared messenger.
 */
package com.fensatra.musicshow.view

import android.content.Context

import com.fensatra.musicshow.utilities.MLogger

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

import java.util.HashMap

class PlayerViewFactory(val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments decoded by StandardMessageCodec that are not a map become an empty HashMap
        // below, so PlayerVideoView never receives null.
        val creationParams = args as? Map<String, Any?>
        MLogger.i("flutter", "PlayerViewFactory : create : viewId = ${viewId}")
        return PlayerVideoView(context, viewId, creationParams ?: HashMap(), messenger)

    }

}
