// Stand-in for Flutter's FlutterEngine (io.flutter.embedding.engine): the messenger and the platform views.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}
