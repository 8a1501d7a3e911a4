// Stand-in for the Flutter engine's BinaryMessenger (io.flutter.plugin.common): no Dart side runs here, so it
// keeps each channel's handler and each message sent to Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, Any?>()
    val sent = ArrayList<Pair<String, Any?>>()

    fun setMessageHandler(name: String, handler: Any?) {
        handlers[name] = handler
    }

    fun send(name: String, message: Any?) {
        sent.add(name to message)
    }
}
