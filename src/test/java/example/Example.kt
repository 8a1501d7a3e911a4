/*
 * The reply prints each value and rethrows each error, so a failed batch or read fails the test
 * instead of passing quietly.
 */
package example

import app.tasks.PluginTaskRunnable
import io.flutter.plugins.firebase.auth.r_2
import io.flutter.plugins.firebase.firestore.f0_2
import io.flutter.plugins.firebase.firestore.h0_2
import io.flutter.plugins.firebase.firestore.p_2
import io.flutter.plugins.firebase.firestore.t_2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Commits a write batch of two documents, then reads one of them back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = t_2("example", false)
        val reply = object : r_2 {
            override fun d(value: Any?) = println("Reply: $value")

            // Rethrowing in the error path makes any failure fail the test.
            override fun a(error: Throwable) = throw error
        }
        val commands = listOf(
            f0_2(h0_2.SET, "users/alice", mapOf("name" to "Alice", "age" to 30)),
            f0_2(h0_2.SET, "users/bob", mapOf("name" to "Bob"))
        )
        // Kind 10 commits both SET commands as a single batch.
        PluginTaskRunnable(app, commands, reply, 10).run()
        // Kind 9 reads users/alice back and prints the reply, which should include the name and
        // age written above.
        PluginTaskRunnable(p_2("users/alice", null), app, reply, 9).run()
    }
}
