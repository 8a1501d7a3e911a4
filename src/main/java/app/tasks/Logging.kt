/*
 * Logs a warning whose text is the format filled in with the arguments.
 */
package app.tasks

import android.util.Log

object Logging {
    @JvmStatic
    fun warn(tag: String, format: String, vararg args: Any?) {
        Log.w(tag, String.format(format, *args))
    }
}
