/*
 * Calls an HTTPS function by name or by full URL. call starts a new thread that POSTs the
 * JSON-wrapped data and completes a Task with the decoded result or with the exception. The
 * endpoint is the given URL, the emulator's host and port, or the regional Cloud Functions host.
 * The config's timeout applies to both connecting and reading.
 */
package references

import callables.CallConfig
import callables.CallResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.functions.FirebaseFunctions
import conversion.Converters
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class CallableReference private constructor(
    private val functions: FirebaseFunctions,
    private val name: String?,
    private val url: URL?,
    @JvmField val config: CallConfig
) {
    constructor(functions: FirebaseFunctions, name: String, config: CallConfig) : this(functions, name, null, config)

    constructor(functions: FirebaseFunctions, url: URL, config: CallConfig) : this(functions, null, url, config)

    /** POSTs {"data": data} to the function and answers its "result"; an error status fails the task. */
    fun call(data: Any?): Task<CallResult> {
        val completion = TaskCompletionSource<CallResult>()
        // Each call gets its own thread, so the network work never runs on the caller's thread.
        Thread {
            try {
                completion.setResult(CallResult(post(data)))
            } catch (e: Exception) {
                completion.setException(e)
            }
        }.start()
        return completion.task
    }

    private fun target(): URL {
        if (url != null) return url
        val app = functions.app.name
        val emulator = functions.emulatorSettings
        // The emulator form puts the app, region and name in the path; the production form puts
        // the region and app in the host name.
        return if (emulator != null) {
            URL("http://" + emulator.host + ":" + emulator.port + "/" + app + "/" + functions.region + "/" + name)
        } else {
            URL("https://" + functions.region + "-" + app + ".cloudfunctions.net/" + name)
        }
    }

    private fun post(data: Any?): Any? {
        val connection = target().openConnection() as HttpURLConnection
        // The default of 70 seconds becomes 70000 milliseconds.
        val millis = config.timeUnit.toMillis(config.timeout).toInt()
        connection.connectTimeout = millis
        connection.readTimeout = millis
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(JSONObject().put("data", JSONObject.wrap(data)).toString().toByteArray()) }
        val status = connection.responseCode
        // Any status outside 200..299 fails the task with this IOException.
        if (status !in 200..299) throw IOException("Function call failed with HTTP status $status")
        val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        // A body without "result" yields null.
        return Converters.fromJson(JSONObject(body).opt("result"))
    }
}
