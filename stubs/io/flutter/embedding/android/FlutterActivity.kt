// Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android): creates the engine and lets the
// app configure it, as the embedding does when the activity is created.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    private var engine: FlutterEngine? = null

    protected open val flutterEngine: FlutterEngine?
        get() = engine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
