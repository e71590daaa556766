// Stand-in for Flutter's MethodCall (io.flutter.plugin.common).
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    override fun toString() = "$method $arguments"
}
