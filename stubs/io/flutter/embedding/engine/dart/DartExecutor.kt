// Stand-in for Flutter's DartExecutor (io.flutter.embedding.engine.dart): the messenger between the app
// and Dart. It keeps the handler set on each channel, delivers Dart's calls to it, and keeps, per
// channel and in order, each call the app sends to Dart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Calls the app sent to Dart, per channel, in order. */
    val sentToDart = LinkedHashMap<String, MutableList<MethodCall>>()

    /** Told of each call the app sends to Dart, as it is sent. */
    var onSentToDart: ((String, MethodCall) -> Unit)? = null

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        sentToDart.getOrPut(channel) { ArrayList() }.add(call)
        onSentToDart?.invoke(channel, call)
    }

    /**
     * Dart's side: calls [method] on [channel]; [reply] gets the handler's answer when it comes. A
     * handler that throws answers an error, as the embedding does.
     */
    fun callFromDart(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            reply.error("error", e.message, null)
        }
    }
}
