package com.fensatra.musicshow

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs MyApplication and SplashActivity under Robolectric and plays Flutter's part.
 * -Dcalls='[["channel","method",arguments], ...]' are sent in order; each answer is printed, and so
 * is every call the app sends to Dart. An activity the app asks to start is started.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val engine = splash.flutterEngine!!
        engine.dartExecutor.onSentToDart = { channel, call -> println("app -> dart  $channel  $call") }
        println("started ${splash.javaClass.name}")
        val calls = JSONArray(System.getProperty("calls") ?: "[]")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            val arguments = fromJson(call.opt(2))
            println("dart -> app  ${call.getString(0)}  ${call.getString(1)} $arguments")
            println("  answer: ${engine.callFromDart(call.getString(0), call.getString(1), arguments)}")
            startRequested(splash)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startRequested(from: Activity) {
        val intent: Intent = shadowOf(from).nextStartedActivity
            ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
        println("starting ${intent.component?.className}")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        Robolectric.buildActivity(type, intent).setup()
    }
}
