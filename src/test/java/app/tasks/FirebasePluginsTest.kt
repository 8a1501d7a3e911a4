/*
 * Tests plugin tasks for App Check (kind 1), callable functions (kind 4) and ID tokens (kind 5),
 * each run synchronously through PluginTaskRunnable with its result checked on a completion source
 * or a Recorder.
 */
package app.tasks

import accountdata.UserImpl
import appcheck.AppCheckPlugin
import appcheck.TokenStreamHandler
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FunctionsEmulator
import errors.ErrorFactory
import functions.FunctionsPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.firebase.auth.m_2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.Apps
import java.io.IOException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class FirebasePluginsTest {
    @Test
    fun appCheckTokenChannelIsRegistered() {
        val plugin = AppCheckPlugin(BinaryMessenger())
        val completion = TaskCompletionSource<Any?>()
        // Kind 1 registers a token event channel named after appName; without appName the call
        // fails with a NullPointerException.
        PluginTaskRunnable(plugin, mapOf("appName" to "app-a"), completion, 1).run()
        val failed = TaskCompletionSource<Any?>()
        PluginTaskRunnable(plugin, emptyMap<String, Any?>(), failed, 1).run()
        assertTrue(failed.task.exception is NullPointerException)
        val name = "plugins.flutter.io/firebase_app_check/token/app-a"
        assertEquals(name, completion.task.result)
        // Exactly one handler exists, so the failed call registered nothing, and the plugin and
        // the messenger hold the same handler object.
        val handler = plugin.messenger.handlers.values.single() as TokenStreamHandler
        assertEquals(mapOf(name to handler), plugin.messenger.handlers)
        assertEquals(listOf(handler), plugin.streamHandlers.values.toList())
    }

    @Test
    fun functionCallReachesTheServer() {
        val upper = { data: Any? -> ((data as Map<*, *>)["text"] as String).uppercase() }
        val slow = { _: Any? -> Thread.sleep(1000) }
        // use closes the emulator once the block ends, even when an assertion fails.
        FunctionsEmulator(mapOf("upper" to upper, "slow" to slow)).use { emulator ->
            fun call(vararg arguments: Pair<String, Any?>): Task<Any?> {
                val completion = TaskCompletionSource<Any?>()
                // Because of the map plus, later arguments override these common entries of the
                // same key.
                val common = mapOf("appName" to "app-a", "region" to "eu", "limitedUseAppCheckToken" to false, "parameters" to mapOf("text" to "hi"))
                PluginTaskRunnable(FunctionsPlugin(), common + arguments, completion, 4).run()
                return completion.task
            }
            assertEquals("HI", call("functionName" to "upper", "origin" to emulator.origin).result)
            // A full functionUri of the form origin/app/region/name reaches the same function
            // without functionName or origin.
            assertEquals("HI", call("functionUri" to emulator.origin + "/app-a/eu/upper").result)
            // A timeout of 100 against a function that sleeps for 1000 ms fails with a
            // SocketTimeoutException as the cause.
            assertTrue(call("functionName" to "slow", "origin" to emulator.origin, "timeout" to 100).exception!!.cause is SocketTimeoutException)
            assertTrue(call("functionName" to "unknown", "origin" to emulator.origin).exception!!.cause is IOException)
            // With neither functionName nor functionUri, the call fails with this message before
            // any request is made.
            assertEquals("Either functionName or functionUri must be set", call().exception!!.message)
        }
    }

    @Test
    fun idTokenOfTheSignedInUser() {
        val reply = Recorder()
        PluginTaskRunnable(m_2("app-t"), reply, false, 5).run()
        // Without a signed-in user, the call reports one error whose message matches
        // ErrorFactory.noUser().
        assertEquals(ErrorFactory.noUser().message, reply.errors.single().message)
        FirebaseAuth.getInstance(Apps.named("app-t")).currentUser = UserImpl("u1", "app-t")
        // The first two calls do not force a refresh and must return the same token map; the third
        // forces one and must give a new token.
        for (forceRefresh in listOf(false, false, true)) PluginTaskRunnable(m_2("app-t"), reply, forceRefresh, 5).run()
        val tokens = reply.values.map { it as Map<*, *> }
        assertEquals(tokens[0], tokens[1])
        assertNotEquals(tokens[1]["token"], tokens[2]["token"])
        assertTrue(tokens[0]["expiresAt"] as Long > tokens[0]["issuedAt"] as Long)
    }
}
