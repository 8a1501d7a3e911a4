/*
 * Forwards events from the client to a listener by posting each one to an executor.
 */
package client

import app.tasks.PluginTaskRunnable
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.Executor

/** Delivers events to [delegate] on [executor], and none once muted. */
class AsyncListener(private val executor: Executor, @JvmField val delegate: Listener) {
    /**
     * This field is volatile so that a mute set on one thread is seen by the executor's threads.
     */
    @Volatile
    @JvmField
    var muted = false

    fun onEvent(value: Any?, error: FirebaseFirestoreException?) {
        executor.execute(PluginTaskRunnable(this, value, error, 23))
    }

    fun interface Listener {
        fun onEvent(value: Any?, error: FirebaseFirestoreException?)
    }
}
