package com.fensatra.musicshow

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What Dart gets back for one call: nothing yet, a value, an error or "not implemented". */
class Answer : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) { answered = true; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answered = true; error = "$errorCode $errorMessage" }
    override fun notImplemented() { answered = true; notImplemented = true }

    override fun toString() = when {
        !answered -> "(no answer)"
        notImplemented -> "(not implemented)"
        error != null -> "error: $error"
        else -> "$value"
    }
}

/** Dart's side of a call: sends it to the app and runs the main looper until it is answered or [waitMs] pass. */
fun FlutterEngine.callFromDart(channel: String, method: String, arguments: Any? = null, waitMs: Long = 0): Answer {
    val answer = Answer()
    dartExecutor.callFromDart(channel, method, arguments, answer)
    awaitUntil(waitMs) { answer.answered }
    return answer
}

/**
 * Runs the main looper, its clock keeping pace with the app's background threads, until [done] or
 * [waitMs] pass.
 */
fun awaitUntil(waitMs: Long = 3000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + waitMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() >= end) return false
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** The methods the app sent to Dart on [channel], in order. */
fun FlutterEngine.sentToDart(channel: String): List<String> =
    dartExecutor.sentToDart[channel].orEmpty().map { it.method }

/** JSON as Flutter's codec hands it over: maps, lists, strings, numbers, booleans and null. */
fun fromJson(value: Any?): Any? = when (value) {
    JSONObject.NULL, null -> null
    is JSONObject -> HashMap<String, Any?>().also { m -> value.keys().forEach { m[it] = fromJson(value.get(it)) } }
    is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until value.length()) l.add(fromJson(value.get(i))) }
    is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
    else -> value
}

/** Creates a platform view of [viewType] as Flutter does: through the registered factory, shown, with its surface. */
fun SplashActivity.createPlatformView(viewType: String, id: Int, args: Any? = null): View {
    val factory = flutterEngine!!.platformViewsController.registry.factories.getValue(viewType)
    val view = factory.create(this, id, args).getView()!!
    findViewById<ViewGroup>(android.R.id.content).addView(view)
    if (view is SurfaceView) {
        val holder = shadowOf(view).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }
    return view
}

/** A user's tap at ([x], [y]) in the activity's window: a touch down and up. */
fun Activity.tapAt(x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
}

/**
 * Android's part for services: each service the app starts or binds is created when it is first
 * started or bound; a start command reaches onStartCommand, a bind reaches onBind and the binder goes
 * to the app's connection, an unbind reaches onUnbind. A service with no client left that is not
 * started, or that stopped itself, is destroyed, and the next start or bind creates it anew. An
 * implicit intent goes to the service whose filter takes it; another app's service is the device's.
 */
class Services {
    private val controllers = HashMap<String, ServiceController<out Service>>()
    private val app = RuntimeEnvironment.getApplication()
    /** Each connection the app bound, with the service it is bound to (null: another app's). */
    private val bindings = HashMap<ServiceConnection, String?>()
    private val started = HashSet<String>()
    private var startId = 0

    /** Runs the start commands and binds sent so far; returns the actions started ("bind" for a bind). */
    fun run(): List<String?> {
        val actions = ArrayList<String?>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val connection = shadowOf(app).boundServiceConnections.firstOrNull { it !in bindings }
            val name = app.packageManager.resolveService(intent, 0)?.serviceInfo?.name
            if (name == null) {
                if (connection != null) bindings[connection] = null
                continue
            }
            end(name)
            @Suppress("UNCHECKED_CAST")
            val controller = controllers.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            if (connection != null && intent.component?.className == name) {
                bindings[connection] = name
                connection.onServiceConnected(ComponentName(app, name), controller.get().onBind(intent))
                actions.add("bind")
            } else {
                started.add(name)
                controller.withIntent(intent).startCommand(0, ++startId)
                actions.add(intent.action)
            }
        }
        for (connection in shadowOf(app).unboundServiceConnections) {
            if (connection in bindings) bindings.remove(connection)?.let { controllers[it]?.get()?.onUnbind(null) }
        }
        controllers.keys.toList().forEach { end(it) }
        return actions
    }

    /** Destroys the service [name] once it stopped itself or is no longer started, and has no client. */
    private fun end(name: String) {
        val controller = controllers[name] ?: return
        if (shadowOf(controller.get()).isStoppedBySelf) started.remove(name)
        if (name !in started && name !in bindings.values) controllers.remove(name)!!.destroy()
    }
}

const val MAIN_CHANNEL = "com.fensatra.musicshow.methodchannel"
