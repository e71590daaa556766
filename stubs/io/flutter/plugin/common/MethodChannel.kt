// Stand-in for Flutter's MethodChannel (io.flutter.plugin.common): a named channel on a messenger.
package io.flutter.plugin.common

/**
 * Arguments pass as objects with no encoding, whereas Flutter's standard codec throws
 * IllegalArgumentException on values it cannot encode.
 */
class MethodChannel(private val messenger: BinaryMessenger, val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
        messenger.send(name, MethodCall(method, arguments), callback)
}
