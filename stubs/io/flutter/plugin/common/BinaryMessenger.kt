// Stand-in for Flutter's BinaryMessenger (io.flutter.plugin.common): no codec, the calls pass as objects.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** The app's side: the handler that answers Dart's calls on [channel]. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** The app's side: a call the app sends to Dart on [channel]. */
    fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}
