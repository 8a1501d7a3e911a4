package channels

import io.flutter.plugin.common.BinaryMessenger

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /** Sends the call to Dart; no reply comes back through this channel, so [callback] is not called. */
    fun send(method: String, arguments: Any?, callback: Any?) {
        messenger.send(name, mapOf("method" to method, "arguments" to arguments))
    }
}

class StreamChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setHandler(handler: Any?) = messenger.setMessageHandler(name, handler)
}
