// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): a plain FrameLayout
// with no engine behind it that takes every touch as the engine's input. It keeps each
// UnitySendMessage, and on PlayerController/LoadPlayer it does what the app's scene does: it calls
// the current activity's runPlayer().
package com.unity3d.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.InputEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

open class UnityPlayer(context: Context) : FrameLayout(context) {
    companion object {
        @JvmField
        var currentActivity: Activity? = null

        /** Each message sent to the scene: game object, method, argument. */
        @JvmField
        val messages = ArrayList<Triple<String, String, String>>()

        /** Told of each message as it is sent. */
        @JvmField
        var onMessage: ((Triple<String, String, String>) -> Unit)? = null

        @JvmStatic
        fun UnitySendMessage(gameObject: String, method: String, argument: String) {
            messages.add(Triple(gameObject, method, argument))
            onMessage?.invoke(messages.last())
            if (gameObject == "PlayerController" && method == "LoadPlayer") {
                // The scene answers from its own thread; here it answers on the next main loop turn,
                // to an activity that has a runPlayer().
                val activity = currentActivity ?: return
                val runPlayer = activity.javaClass.methods.firstOrNull { it.name == "runPlayer" && it.parameterCount == 0 } ?: return
                Handler(Looper.getMainLooper()).post { runPlayer.invoke(activity) }
            }
        }
    }

    init {
        var c: Context? = context
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        if (c is Activity) currentActivity = c
    }

    fun getView(): View = this
    fun pause() {}
    fun resume() {}
    fun start() {}
    fun stop() {}
    fun quit() {}
    fun lowMemory() {}
    fun configurationChanged(configuration: Configuration) {}
    fun windowFocusChanged(hasFocus: Boolean) {}
    fun injectEvent(event: InputEvent): Boolean = false
    override fun onTouchEvent(event: MotionEvent) = true
}
