// Stand-in for Flutter's platform views (io.flutter.plugin.platform): the view, its factory and the registry.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

/**
 * Factories are only stored and no view is ever created, whereas Flutter's controller builds one
 * when Dart asks.
 */
interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
}
