/*
 * Gives Flutter's platform-view registry a new UtvWebView for each view it creates, all sharing
 * one messenger; creation args are decoded but not used.
 */
package unnamed

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class UtvWebViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return UtvWebView(context, messenger, id)
    }
}
