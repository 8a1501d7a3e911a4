// Stand-in for the obfuscated schedule callback type (okhttp3.a_2) of the transport runtime.
package okhttp3

fun interface a_2 {
    fun onSchedule(error: Exception?)
}
