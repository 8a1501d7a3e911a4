/*
 * Tests smaller plugin tasks run through PluginTaskRunnable, where the last number selects the
 * task: callTask chaining, result dispatch, observer removal, analytics forwarding, messaging
 * intents, frame conversion, closed guards, surface delivery, muted listeners and emoji font
 * loading. Renderer setup uses the three-argument form without a number. Most tests run inline, so
 * their assertions see results as soon as run returns.
 */
package app.tasks

import analytics.EventBridge
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.e0_2
import callbacks.LoadResult
import capture.Frame
import channels.MethodChannel
import client.AsyncListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.j0_2
import com.google.firebase.messaging.FirebaseMessagingService
import common.DisplayRange
import dispatch.Dispatcher
import effects.EffectProcessor
import effects.OutputSurface
import futures.Completer
import io.flutter.plugin.common.BinaryMessenger
import loaders.EmojiLoader
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import processing.SurfaceWorker
import support.Converter
import views.FragmentRecord
import views.FrameProcessor
import views.ResultDispatcher
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class PlumbingTest {
    /**
     * Runs every task on the calling thread, so continuations finish before the next line.
     */
    private val direct = Executor { it.run() }

    @Test
    fun callTaskPassesResultOrFailure() {
        val source = TaskCompletionSource<Any?>()
        val completion = TaskCompletionSource<Any?>()
        // Kind 0 chains onto the task the lambda returns, so the completion gets "done" only after
        // source is completed.
        PluginTaskRunnable(j0_2 { source.task }, direct, completion, 0).run()
        source.setResult("done")
        assertEquals("done", Tasks.await(completion.task))
        val failed = TaskCompletionSource<Any?>()
        // An Exception thrown by the lambda becomes the completion's exception with the same
        // message.
        PluginTaskRunnable(j0_2 { throw IOException("offline") }, direct, failed, 0).run()
        assertEquals("offline", failed.task.exception!!.message)
        val error = TaskCompletionSource<Any?>()
        // A Throwable that is not an Exception, here StackOverflowError, is turned into an
        // IllegalStateException with a fixed message.
        PluginTaskRunnable(j0_2 { throw StackOverflowError() }, direct, error, 0).run()
        assertEquals("Unhandled throwable in callTask.", (error.task.exception as IllegalStateException).message)
    }

    @Test
    fun resultDispatcherPrefersError() {
        val seen = ArrayList<Any?>()
        val dispatcher = ResultDispatcher(object : ResultDispatcher.Callback {
            override fun onResult(items: List<*>?) { seen.add(items) }

            override fun onError(error: Throwable) { seen.add(error) }
        })
        // Kind 2 with a null error passes the list to onResult.
        PluginTaskRunnable(null, dispatcher, listOf("a"), 2).run()
        val error = IOException()
        // With an error, only onError is called, so the list "b" never reaches seen.
        PluginTaskRunnable(error, dispatcher, listOf("b"), 2).run()
        assertEquals(listOf(listOf("a"), error), seen)
    }

    @Test
    fun observerLeavesOnlyTheMatchingFragment() {
        val observer = e0_2 {}
        val first = LiveData().apply { observers.add(observer) }
        val second = LiveData().apply { observers.add(observer) }
        val records = arrayListOf(FragmentRecord("one", first), FragmentRecord("two", second))
        // Kind 3 with a key that matches no record changes nothing.
        PluginTaskRunnable(records, observer, "three", 3).run()
        // With key "two", the observer leaves only the second record's LiveData.
        PluginTaskRunnable(records, observer, "two", 3).run()
        assertEquals(setOf(observer), first.observers)
        assertTrue(second.observers.isEmpty())
    }

    @Test
    fun analyticsEventGoesToTheChannel() {
        val messenger = BinaryMessenger()
        // Kind 13 sends the event name as "method" and its parameters as "arguments" over the
        // analytics channel.
        PluginTaskRunnable(EventBridge(MethodChannel(messenger, "analytics")), "purchase", hashMapOf("value" to 3), 13).run()
        // A bridge with no channel sends nothing and does not throw.
        PluginTaskRunnable(EventBridge(null), "ignored", null, 13).run()
        assertEquals(listOf("analytics" to mapOf("method" to "purchase", "arguments" to hashMapOf("value" to 3))), messenger.sent)
    }

    @Test
    fun messagingIntentReachesServiceAndAlwaysCompletes() {
        val received = ArrayList<Map<String, String?>>()
        val service = object : FirebaseMessagingService() {
            override fun onMessageReceived(data: Map<String, String?>) {
                received.add(data)
                check(data["fail"] == null)
            }
        }
        val completion = TaskCompletionSource<Any?>()
        // Kind 14 passes the intent extras to onMessageReceived as a map and then completes.
        PluginTaskRunnable(service, Intent().putExtra("title", "Hi"), completion, 14).run()
        assertEquals(listOf(mapOf("title" to "Hi")), received)
        assertTrue(completion.task.isComplete)
        val failing = TaskCompletionSource<Any?>()
        // When onMessageReceived throws, the exception escapes run, yet the completion is still
        // completed.
        assertThrows(IllegalStateException::class.java) {
            PluginTaskRunnable(service, Intent().putExtra("fail", "yes"), failing, 14).run()
        }
        assertTrue(failing.task.isComplete)
    }

    @Test
    fun frameReachesOutputAndSink() {
        val frame = Frame(4, 2, 35, byteArrayOf(1, 2))
        val seen = ArrayList<Any?>()
        // Kind 15 sends the converted image to an ImageOutput and kind 16 sends it to an
        // EventSink; both must carry the same fields.
        PluginTaskRunnable(FrameProcessor(), Converter(), frame, imaging.ImageOutput { seen.add(it) }, 15).run()
        PluginTaskRunnable(FrameProcessor(), Converter(), frame, events.EventSink { seen.add(it) }, 16).run()
        assertEquals(2, seen.size)
        for (image in seen) {
            val map = image as Map<*, *>
            assertEquals(listOf(4, 2, 35), listOf(map["width"], map["height"], map["format"]))
            // The bytes must match the frame's content, compared element by element.
            assertTrue((map["bytes"] as ByteArray).contentEquals(frame.bytes))
        }
    }

    @Test
    fun closedGuardRunsOneOfTheTwo() {
        val processor = EffectProcessor()
        val worker = SurfaceWorker()
        val log = ArrayList<String>()
        repeat(2) {
            // In the first round both guards are open and run the task; after closed is set, the
            // second round runs the closed runnables, giving task, task, closed, closed.
            PluginTaskRunnable(processor, Runnable { log.add("closed") }, Runnable { log.add("task") }, 17).run()
            PluginTaskRunnable(worker, Runnable { log.add("closed") }, Runnable { log.add("task") }, 21).run()
            processor.closed = true
            worker.closed = true
        }
        assertEquals(listOf("task", "task", "closed", "closed"), log)
    }

    @Test
    fun rendererInitCompletesOnceThenFails() {
        val range = DisplayRange(1, 10)
        val processor = EffectProcessor()
        val worker = SurfaceWorker()
        val completers = List(4) { Completer() }
        // n takes 0 and 2, so each renderer is set up twice, with completers 0 and 1 used first
        // and 2 and 3 second.
        for (n in 0..2 step 2) {
            PluginTaskRunnable(processor, range, completers[n]).run()
            PluginTaskRunnable(worker, range, completers[n + 1]).run()
        }
        assertEquals(range, processor.renderer.range)
        assertEquals(range, worker.renderer.range)
        // The first setup of each sets the range and completes with null.
        assertNull(completers[0].get())
        assertNull(completers[1].get())
        for (completer in completers.drop(2)) {
            // The second setup fails; get wraps the IllegalStateException in an
            // ExecutionException.
            assertTrue(assertThrows(ExecutionException::class.java) { completer.get() }.cause is IllegalStateException)
        }
    }

    @Test
    fun surfaceIsRecordedAndDelivered() {
        val dispatcher = Dispatcher()
        val received = ArrayList<OutputSurface>()
        val surface = OutputSurface(640, 480)
        // Kind 19 records the surface under the entry's key and hands it to the entry's consumer.
        PluginTaskRunnable(dispatcher, surface, SimpleEntry("preview", Consumer<OutputSurface> { received.add(it) }), 19).run()
        assertEquals(surface, dispatcher.outputs["preview"])
        assertEquals(listOf(surface), received)
    }

    @Test
    fun listenerEventsStopOnceMuted() {
        val seen = ArrayList<Any?>()
        val listener = AsyncListener(direct) { value, error -> seen.add(value ?: error) }
        val error = FirebaseFirestoreException("gone", FirebaseFirestoreException.Code.NOT_FOUND)
        listener.onEvent("snapshot", null)
        // Kind 23 delivers the error to the listener.
        PluginTaskRunnable(listener, null, error, 23).run()
        // Once muted, the listener drops later events, so "late" never reaches seen.
        listener.muted = true
        listener.onEvent("late", null)
        assertEquals(listOf("snapshot", error), seen)
    }

    @Test
    fun emojiFontLoadsFromTheProvider() {
        val context = RuntimeEnvironment.getApplication()
        val missing = LoadResult()
        // A new single-thread pool for each load, so each shutdown can be checked on its own.
        fun pool() = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        val executor = pool()
        // Kind 99 with no font provider fails with this message and shuts the executor down.
        PluginTaskRunnable(EmojiLoader(context), missing, executor, 99).run()
        assertEquals("EmojiCompat font provider not available on this device.",
            assertThrows(ExecutionException::class.java) { missing.get() }.cause!!.message)
        assertTrue(executor.isShutdown)

        // Registers a provider with this authority and the emoji font intent filter, and serves a
        // content stream at its URI.
        val provider = ComponentName(context, "fonts.EmojiProvider")
        shadowOf(context.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            packageName = provider.packageName
            name = provider.className
            authority = "fonts.emoji"
        })
        shadowOf(context.packageManager).addIntentFilterForProvider(provider, IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"))
        // The loader must return exactly these bytes.
        val font = byteArrayOf(0, 1, 0, 0, 7)
        shadowOf(context.contentResolver).registerInputStream(Uri.parse("content://fonts.emoji"), ByteArrayInputStream(font))
        val loaded = LoadResult()
        val worker = pool()
        PluginTaskRunnable(EmojiLoader(context), loaded, worker, 28).run()
        assertTrue(loaded.get(5, TimeUnit.SECONDS).contentEquals(font))
        // awaitTermination returns true only after a shutdown, so the loader also shuts its worker
        // down after a successful load.
        assertTrue(worker.awaitTermination(5, TimeUnit.SECONDS))
    }
}
