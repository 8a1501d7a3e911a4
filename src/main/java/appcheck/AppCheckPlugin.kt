/*
 * Keeps a messenger and one token stream handler per channel, and looks up FirebaseAppCheck for
 * the app named in a call's arguments.
 */
package appcheck

import channels.StreamChannel
import com.google.firebase.appcheck.FirebaseAppCheck
import io.flutter.plugin.common.BinaryMessenger
import platform.Apps

class AppCheckPlugin(@JvmField val messenger: BinaryMessenger) {
    @JvmField
    val streamHandlers = HashMap<StreamChannel, TokenStreamHandler>()

    companion object {
        // The appName argument must be a String; a missing or other value throws.
        @JvmStatic
        fun appCheckFrom(arguments: Map<String, Any?>): FirebaseAppCheck =
            FirebaseAppCheck.getInstance(Apps.named(arguments["appName"] as String))
    }
}

/** The stream of App Check token changes of [appCheck]. */
class TokenStreamHandler(val appCheck: FirebaseAppCheck, val kind: Int)
