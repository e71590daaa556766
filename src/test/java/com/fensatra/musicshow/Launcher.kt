package com.fensatra.musicshow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.core.os.bundleOf
import com.unity3d.player.UnityPlayer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import servers.FileServer

/**
 * The start: runs MyApplication and SplashActivity under Robolectric and plays Flutter's part.
 * -Dcalls='[[channel, method, arguments], ...]' are sent in order; each answer is printed, and so is
 * every call the app sends to Dart. An activity the app asks to start is started.
 * Host channels: ["device", what, value] sets the device (see Device),
 * ["view", viewType, {"id": n, "args": {...}}] creates a platform view as Flutter does, and
 * ["activity", "back", null] presses back on the activity started last and hands its result back
 * to SplashActivity if that started it,
 * ["notification", "show" | "action" | "tap", index] prints the notifications shown, or presses the
 * media notification's button [index] or the notification itself, and ["page", jsMethod, param]
 * makes the last web view's page call the app's JavaScript interface ("Native"), and
 * ["broadcast", action, {extras}] sends a broadcast from Android or another app to the app.
 * On the activity started last: ["tap", idName | null] taps that view or the middle of the screen, and
 * ["screen", "file.png"] saves a picture of it. ["activity", "start", className] starts an activity as
 * Android's launcher would, and ["unity", method, [arguments]] is the Unity scene calling the plug-in.
 * What the app sends to the Unity scene, and what the last web view loads and runs, are printed too.
 * Services the app starts or binds live and end as Android has them (see Services). "{server}" in
 * a call stands for the file server's address (["device", "file", {"path": .., "size": n}]).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    private var started: Activity? = null
    private var handsResult = false
    private var webView: android.webkit.WebView? = null
    private var loaded: String? = null
    private var evaluated: String? = null
    private val services = Services()
    private val fileServer by lazy { FileServer() }

    @Test
    fun start() {
        val device = Device(RuntimeEnvironment.getApplication())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val engine = splash.flutterEngine!!
        engine.dartExecutor.onSentToDart = { channel, call -> println("app -> dart  $channel  $call") }
        UnityPlayer.onMessage = { (gameObject, method, argument) -> println("app -> unity  $gameObject  $method $argument") }
        println("started ${splash.javaClass.name}")
        val calls = JSONArray(System.getProperty("calls") ?: "[]")
        for (i in 0 until calls.length()) {
            val call = JSONArray(calls.getJSONArray(i).toString().replace("{server}", fileServer.url("")))
            val channel = call.getString(0)
            val method = call.getString(1)
            val arguments = fromJson(call.opt(2))
            println("dart -> app  $channel  $method $arguments")
            when (channel) {
                "device" -> device(device, method, call.opt(2))
                "view" -> createView(splash, method, arguments as Map<*, *>)
                "activity" -> if (method == "start") start(Intent().setClassName(splash, call.getString(2)), false) else back(splash)
                "tap" -> tap(started ?: splash, if (call.isNull(1)) null else method)
                "screen" -> screen(started ?: splash, method)
                "unity" -> unity(method, arguments as? List<*> ?: emptyList<Any?>())
                "notification" -> notification(method, call.optInt(2))
                "page" -> webView?.let { view ->
                    val page = shadowOf(view).getJavascriptInterface("Native")
                    page.javaClass.getMethod(method, String::class.java).invoke(page, call.optString(2))
                }
                "broadcast" -> RuntimeEnvironment.getApplication().sendBroadcast(
                    Intent(method).putExtras(bundleOf(*(arguments as? Map<*, *>).orEmpty().map { (k, v) -> k as String to v }.toTypedArray()))
                )
                // A little longer than the ad agent's own limit (its delay + 3 s).
                else -> println("  answer: ${engine.callFromDart(channel, method, arguments, 5000)}")
            }
            awaitUntil(300) { false }
            webViewChanges()
            startRequested(splash)
            startServices()
        }
        device.close()
        fileServer.close()
    }

    private fun device(device: Device, what: String, value: Any?) {
        when (what) {
            "network" -> device.network(value as String)
            "telephonyDisplayInfo" -> (value as JSONArray).let { device.telephonyDisplayInfo(it.getInt(0), it.optInt(1)) }
            "operator" -> device.operator(value as String)
            "roaming" -> device.roaming(value as Boolean)
            "callState" -> ended { device.callState(value as Int) }
            "line1Number" -> device.line1Number(value as String)
            "audioFocus" -> device.audioFocus(value == "GAIN")
            "dataSaver" -> device.dataSaver(value as Boolean)
            "fold" -> device.fold(value as String)
            "sim" -> (value as JSONObject).let { device.sim(it.getString("state"), it.optString("iccid"), it.optString("agentIccid", null)) }
            "usimAgent" -> device.usimAgent(value as String)
            "tsmServer" -> (value as JSONObject).let { device.tsmServer(it.getString("version"), it.optString("resultCode", "0000")) }
            "media" -> (value as JSONObject).let { device.media(it.getString("url"), it.getInt("duration")) }
            "storage" -> device.storage((value as Number).toLong())
            "adServer" -> (value as JSONObject).let { device.adServer(it.optString("version", "20261217"), it.optString("contingency"), it.optString("contingencyTime")) }
            "file" -> (value as JSONObject).let {
                fileServer.delayPerChunkMs = it.optLong("delayPerChunkMs")
                println("  serving " + fileServer.serve(it.getString("path"), ByteArray(it.getInt("size")) { b -> (b % 251).toByte() }))
            }
            else -> println("  unknown device setting $what")
        }
    }

    private fun createView(activity: SplashActivity, viewType: String, spec: Map<*, *>) {
        if (!activity.flutterEngine!!.platformViewsController.registry.factories.containsKey(viewType)) return println("  no factory for $viewType")
        val view = activity.createPlatformView(viewType, spec["id"] as Int, spec["args"])
        if (view is android.webkit.WebView) webView = view
        println("  created ${view.javaClass.simpleName}")
    }

    private fun notification(what: String, index: Int) {
        val shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)).allNotifications
        when (what) {
            "show" -> shown.forEach {
                val buttons = it.actions.orEmpty().map { action -> RuntimeEnvironment.getApplication().resources.getResourceEntryName(action.icon) }
                println("  notification [${it.channelId}] ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}, buttons ${buttons.size} $buttons")
            }
            "action" -> shown.first { it.actions != null }.actions[index].actionIntent.send()
            "tap" -> shown.first { it.contentIntent != null }.contentIntent.send()
        }
    }

    /** Runs [action]; the app's process ending in it (the VR player closing) is printed. */
    private fun ended(action: () -> Unit) = try {
        action()
    } catch (e: SecurityException) {
        println("  ${e.message}")
    }

    private fun back(splash: Activity) {
        val activity = started ?: return println("  no activity to go back from")
        ended { activity.onBackPressed() }
        println("  ${activity.javaClass.simpleName} finished: ${activity.isFinishing}, result ${shadowOf(activity).resultCode} ${shadowOf(activity).resultIntent?.extras}")
        if (handsResult) shadowOf(splash).receiveResult(activity.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        started = null
    }

    /** Creates each service the app started and hands it the start command, then lets it work. */
    private fun startServices() {
        while (true) {
            val actions = services.run()
            if (actions.isEmpty()) return
            actions.forEach { println("service started: $it") }
            awaitUntil(2000) { false }
        }
    }

    private fun startRequested(from: Activity) {
        val intent: Intent = shadowOf(from).nextStartedActivity
            ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
        if (intent.component == null) return println("asked to start $intent (no app here handles it)")
        start(intent, true)
    }

    /** Starts the activity [intent] names; [forResult]: its result goes back to SplashActivity. */
    private fun start(intent: Intent, forResult: Boolean) {
        val className = intent.component!!.className
        println("starting $className")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(className) as Class<Activity>
        started = Robolectric.buildActivity(type, intent).setup().get()
        handsResult = forResult
        awaitUntil(1000) { false }
    }

    /** A user's tap, a touch down and up, on the view with the id [idName] or on the middle of the screen. */
    private fun tap(activity: Activity, idName: String?) {
        val view = if (idName == null) activity.window.decorView else activity.findViewById<View>(activity.resources.getIdentifier(idName, "id", activity.packageName))
        if (view == null || !view.isShown) return println("  $idName is not on the screen")
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        ended { activity.tapAt(at[0] + view.width / 2f, at[1] + view.height / 2f) }
        // A user's next tap comes a moment later.
        awaitUntil(1000) { false }
    }

    /** Saves a picture of [activity]'s window to [file]. */
    private fun screen(activity: Activity, file: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${File(file).absolutePath}")
    }

    /**
     * The Unity scene calls the public method [name] of the current Unity activity with [args], as
     * AndroidJavaObject does. Before the scene has made its player view, that is the activity started
     * last; a Context argument is that activity.
     */
    private fun unity(name: String, args: List<*>) {
        val activity = UnityPlayer.currentActivity?.takeUnless { it.isFinishing } ?: started ?: return println("  no Unity activity")
        val method = activity.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == args.size }
            ?: return println("  no method $name with ${args.size} arguments")
        val values = method.parameterTypes.zip(args) { type, value ->
            when {
                value is Number && type == Float::class.javaPrimitiveType -> value.toFloat()
                value is String && type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == value }
                Context::class.java.isAssignableFrom(type) -> activity
                else -> value
            }
        }
        println("  returns: ${method.invoke(activity, *values.toTypedArray())}")
    }

    /** Prints what the last web view loaded and the scripts it ran since the last look. */
    private fun webViewChanges() {
        val page = shadowOf(webView ?: return)
        page.lastLoadedUrl?.takeIf { it !== loaded }?.let { loaded = it; println("  web view loads $it") }
        page.lastEvaluatedJavascript?.takeIf { it !== evaluated }?.let { evaluated = it; println("  web view runs $it") }
    }
}
