// Stand-in for Flutter's MessageCodec and StandardMessageCodec (io.flutter.plugin.common): arguments pass as objects.
package io.flutter.plugin.common

interface MessageCodec<T>

class StandardMessageCodec private constructor() : MessageCodec<Any> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
