// Stand-in for the Flutter auth plugin's generated Pigeon types (io.flutter.plugins.firebase.auth): m_2 names
// the app, r_2 is the reply to Dart.
package io.flutter.plugins.firebase.auth

class m_2(@JvmField val a: String)

interface r_2 {
    fun d(value: Any?)

    fun a(error: Throwable)
}
