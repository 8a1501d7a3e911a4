/*
 * Builds a FirebaseFunctions for the app and region named in a call's arguments; both must be
 * strings.
 */
package functions

import com.google.firebase.functions.FirebaseFunctions
import platform.Apps

class FunctionsPlugin {
    companion object {
        @JvmStatic
        fun functionsFrom(arguments: Map<String, Any?>) =
            FirebaseFunctions(Apps.named(arguments["appName"] as String), arguments["region"] as String)
    }
}
