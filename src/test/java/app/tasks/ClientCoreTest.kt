/*
 * Tests ClientCore operations run through PluginTaskRunnable, where the last number picks the
 * operation: 24 writes a mutation batch, 25 looks up a named query, 26 loads a bundle, 27
 * allocates a listen target. Bundles are built in memory as length-prefixed JSON elements read
 * through a stream that records its closing. Each test runs synchronously and checks both the
 * reported task or progress and what ends up in the store.
 */
package app.tasks

import bundle.BundleStream
import client.AsyncListener
import client.ClientCore
import client.QuerySpec
import client.TargetSpec
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.LoadBundleTaskProgress.TaskState
import encoding.EncodingBackend
import local.Purpose
import local.TargetHolder
import local.TargetRecord
import mutations.DeleteMutation
import mutations.PatchMutation
import mutations.Precondition
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scheduling.EventScheduler
import transport.TransportEvent
import transport.TransportTarget
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class ClientCoreTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh client and
     * empty storage.
     */
    private val client = ClientCore()
    private val storage = client.localStore.store
    /**
     * Bundle document names start with this prefix; storage keys drop it, so ".../rooms/a" is
     * stored as "rooms/a".
     */
    private val documents = "projects/p/databases/(default)/documents"

    /**
     * close only sets a flag, so a test can check that the loader closes its input on both success
     * and failure.
     */
    private class Input(bytes: ByteArray) : ByteArrayInputStream(bytes) {
        var closed = false

        override fun close() {
            closed = true
        }
    }

    /**
     * Prefixes the JSON with its UTF-8 byte length in decimal; "{}" becomes "2{}".
     */
    private fun element(json: String) = json.toByteArray().size.toString() + json

    private fun load(vararg elements: String): Pair<LoadBundleTask, Input> {
        val input = Input(elements.joinToString("") { element(it) }.toByteArray())
        val task = LoadBundleTask()
        PluginTaskRunnable(client, BundleStream(input), task, 26).run()
        return task to input
    }

    private fun loadRooms(): Pair<LoadBundleTask, Input> {
        val body = listOf(
            """{"namedQuery": {"name": "last-rooms", "bundledQuery": {"parent": "$documents",
                "structuredQuery": {"from": [{"collectionId": "rooms"}], "limit": 5}, "limitType": "LAST"}}}""",
            """{"documentMetadata": {"name": "$documents/rooms/a", "exists": true}}""",
            """{"document": {"name": "$documents/rooms/a", "fields": {"size": {"integerValue": "3"}}}}""",
            """{"documentMetadata": {"name": "$documents/rooms/b", "exists": true}}""",
            """{"document": {"name": "$documents/rooms/b", "fields": {"tags": {"arrayValue": {"values": [{"stringValue": "x"}]}}}}}"""
        )
        val size = body.sumOf { element(it).toByteArray().size }
        // totalDocuments 2 matches the two document elements in the body.
        val metadata = """{"metadata": {"id": "rooms", "createTime": "2026-01-01T00:00:00Z", "totalDocuments": 2, "totalBytes": $size}}"""
        return load(metadata, *body.toTypedArray())
    }

    @Test
    fun writeMutationsIsAllOrNothing() {
        val changes = ArrayList<Any?>()
        // The inline executor makes each change map land in changes before run returns.
        client.listeners.add(AsyncListener({ it.run() }) { value, _ -> changes.add(value) })
        storage.documents["rooms/r2"] = mapOf("size" to 1)
        val completion = TaskCompletionSource<Any?>()
        val set = PatchMutation("rooms/r1", mapOf("size" to 4), null, Precondition.NONE, emptyList())
        // Setting r1 and deleting r2 leaves only r1, and the listener gets one map in which the
        // deleted r2 maps to null.
        PluginTaskRunnable(client, listOf(set, DeleteMutation("rooms/r2", Precondition.NONE)), completion, 24).run()
        assertTrue(completion.task.isComplete && completion.task.exception == null)
        assertEquals(mapOf("rooms/r1" to mapOf("size" to 4)), storage.documents)
        assertEquals(listOf(mapOf("rooms/r1" to mapOf("size" to 4), "rooms/r2" to null)), changes)
        val failed = TaskCompletionSource<Any?>()
        // An update with an exists(true) precondition on the missing r9 fails with NOT_FOUND;
        // because the batch applies all or nothing, the delete of r1 before it must not take
        // effect.
        val update = PatchMutation("rooms/r9", mapOf("a" to 1), listOf(FieldPath.b("a")), Precondition.exists(true), emptyList())
        PluginTaskRunnable(client, listOf(DeleteMutation("rooms/r1", Precondition.NONE), update), failed, 24).run()
        assertEquals(FirebaseFirestoreException.Code.NOT_FOUND, (failed.task.exception as FirebaseFirestoreException).code)
        assertEquals(setOf("rooms/r1"), storage.documents.keys)
        // The entry for the current user exists but is empty, so the completions of both the
        // successful and the failed batch were removed.
        assertEquals(emptyMap<Any, Any>(), client.syncEngine.registry[client.syncEngine.currentUser])
    }

    @Test
    fun loadBundleAppliesItOnce() {
        val (task, input) = loadRooms()
        val done = task.task.result!!
        assertEquals(listOf(2, 2), listOf(done.documentsLoaded, done.totalDocuments))
        assertEquals(done.totalBytes, done.bytesLoaded)
        // Every progress report must read strictly more bytes than the one before it.
        assertTrue(task.progress.zipWithNext().all { (before, after) -> before.bytesLoaded < after.bytesLoaded })
        // Four reports: one before any document, one after each of the two documents, and a final
        // one marked SUCCESS.
        assertEquals(listOf(0, 1, 2, 2), task.progress.map { it.documentsLoaded })
        assertEquals(listOf(TaskState.RUNNING, TaskState.RUNNING, TaskState.RUNNING, TaskState.SUCCESS), task.progress.map { it.taskState })
        // integerValue "3" is decoded as the Long 3L, and an arrayValue of strings becomes a list.
        assertEquals(mapOf("rooms/a" to mapOf("size" to 3L), "rooms/b" to mapOf("tags" to listOf("x"))), storage.documents)
        assertTrue(input.closed)
        storage.documents.clear()
        // Loading the same bundle id again gives one SUCCESS report and writes nothing, so the
        // cleared storage stays empty.
        assertEquals(TaskState.SUCCESS, loadRooms().first.progress.single().taskState)
        assertEquals(emptyMap<Any, Any>(), storage.documents)
        // A bundle that starts with a document element and has no metadata fails with
        // INVALID_ARGUMENT, stores nothing and still closes its input.
        val (bad, badInput) = load("""{"document": {"name": "$documents/rooms/c"}}""")
        assertEquals(FirebaseFirestoreException.Code.INVALID_ARGUMENT, (bad.task.exception as FirebaseFirestoreException).code)
        assertEquals(emptyMap<Any, Any>(), storage.documents)
        assertTrue(badInput.closed)
    }

    @Test
    fun namedQueryFromTheBundle() {
        loadRooms()
        val found = TaskCompletionSource<Any?>()
        PluginTaskRunnable(client, "last-rooms", found, 25).run()
        // The bundled limit 5 becomes 5L, and limitType LAST becomes LIMIT_TO_LAST.
        assertEquals(QuerySpec("rooms", null, emptyList(), emptyList(), 5L, QuerySpec.LimitType.LIMIT_TO_LAST, null, null), found.task.result)
        val unknown = TaskCompletionSource<Any?>()
        PluginTaskRunnable(client, "unknown", unknown, 25).run()
        // An unknown name completes with a null result instead of failing.
        assertTrue(unknown.task.isComplete && unknown.task.result == null)
    }

    @Test
    fun listenTargetsTakeEvenIds() {
        val store = client.localStore
        val query = TargetSpec("rooms", null, emptyList(), emptyList(), null, null, null)
        val holders = List(2) { TargetHolder() }
        for (holder in holders) PluginTaskRunnable(store, holder, query, 27).run()
        // The generator hands out 2 and then 4, which leaves next at 6.
        assertEquals(6, store.idGenerator.next)
        assertEquals(listOf(2, 4).map { TargetRecord(query, it, 0L, Purpose.LISTEN) }, holders.map { it.targetData })
        // Each record is also kept in the store's registry under its target id.
        assertEquals(holders.map { it.targetData }, listOf(2, 4).map { store.registry.records[it] })
    }

    @Test
    fun eventIsStoredThroughItsBackend() {
        val scheduler = EventScheduler()
        scheduler.backendRegistry["cct"] = EncodingBackend("cct")
        val event = TransportEvent("payload", mapOf("id" to "1"))
        val errors = ArrayList<Exception?>()
        // Here the four-argument form reports null on success and the exception on failure through
        // the lambda.
        PluginTaskRunnable(scheduler, TransportTarget("cct"), { errors.add(it) }, event).run()
        PluginTaskRunnable(scheduler, TransportTarget("none"), { errors.add(it) }, event).run()
        val decorated = TransportEvent("payload", mapOf("id" to "1", "backend" to "cct"))
        // The stored event gains a "backend" metadata entry, and the event sent to the unknown
        // backend is not stored at all.
        assertEquals(listOf(TransportTarget("cct") to decorated), scheduler.events)
        assertEquals(listOf(null, IllegalArgumentException::class.java), errors.map { it?.javaClass })
    }
}
