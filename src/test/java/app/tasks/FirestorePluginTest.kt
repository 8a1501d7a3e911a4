/*
 * Tests Firestore plugin tasks run through PluginTaskRunnable with a shared Recorder: kind 8 sets
 * a document, 9 gets it, 12 updates it, 7 deletes it, 10 commits a batch, 6 configures indexes
 * from JSON, and 11 runs index manager commands. Most checks read the document back through get
 * and count the errors the Recorder has collected.
 */
package app.tasks

import com.google.firebase.firestore.FirebaseFirestoreException
import io.flutter.plugins.firebase.firestore.DocumentOption
import io.flutter.plugins.firebase.firestore.f0_2
import io.flutter.plugins.firebase.firestore.h0_2
import io.flutter.plugins.firebase.firestore.i_2
import io.flutter.plugins.firebase.firestore.p_2
import io.flutter.plugins.firebase.firestore.t_2
import io.flutter.plugins.firebase.firestore.w_2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirestorePluginTest {
    /**
     * A new Recorder for each test, shared by all calls in that test, so error counts add up
     * across steps.
     */
    private val reply = Recorder()

    private fun run(first: Any?, second: Any?, kind: Int) = PluginTaskRunnable(first, second, reply, kind).run()

    /**
     * Reads the "data" entry of the newest recorded value; a missing document gives null.
     */
    private fun get(app: t_2, path: String): Any? {
        run(p_2(path, null), app, 9)
        return (reply.values.last() as Map<*, *>)["data"]
    }

    @Test
    fun setWithEachOptionThenGet() {
        val app = t_2("set", false)
        // A plain set with no option replaces the whole document.
        run(app, p_2("users/ann", mapOf("name" to "Ann", "age" to 30)), 8)
        assertEquals(mapOf("name" to "Ann", "age" to 30), get(app, "users/ann"))
        // An option whose first value is true keeps the existing fields and adds city.
        run(app, p_2("users/ann", mapOf("city" to "Oslo"), DocumentOption(true, null)), 8)
        assertEquals(mapOf("name" to "Ann", "age" to 30, "city" to "Oslo"), get(app, "users/ann"))
        // With a field list of just age, only age is written, and the name "X" in the data is
        // ignored.
        run(app, p_2("users/ann", mapOf("age" to 31, "name" to "X"), DocumentOption(null, listOf(listOf("age")))), 8)
        assertEquals(mapOf("name" to "Ann", "age" to 31, "city" to "Oslo"), get(app, "users/ann"))
        // A plain set again drops age and city.
        run(app, p_2("users/ann", mapOf("name" to "Bo")), 8)
        assertEquals(mapOf("name" to "Bo"), get(app, "users/ann"))
        assertEquals(emptyList<Throwable>(), reply.errors)
    }

    @Test
    fun updateNeedsTheDocumentAndAField() {
        val app = t_2("update", false)
        run(app, p_2("users/ann", mapOf("name" to "Ann", "age" to 30, "address" to mapOf("city" to "Oslo", "zip" to "0150"))), 8)
        // The dotted key "address.city" changes only the nested city and keeps zip.
        run(app, p_2("users/ann", mapOf("age" to 31, "address.city" to "Rome")), 12)
        assertEquals(mapOf("name" to "Ann", "age" to 31, "address" to mapOf("city" to "Rome", "zip" to "0150")), get(app, "users/ann"))
        // Updating a missing document fails with NOT_FOUND and does not create it.
        run(app, p_2("users/none", mapOf("age" to 1)), 12)
        assertEquals(FirebaseFirestoreException.Code.NOT_FOUND, (reply.errors.single() as FirebaseFirestoreException).code)
        assertNull(get(app, "users/none"))
        // An update with empty data also fails, which makes the second error.
        run(app, p_2("users/ann", emptyMap()), 12)
        assertEquals(2, reply.errors.size)
    }

    @Test
    fun deleteThenGet() {
        val app = t_2("delete", false)
        run(app, p_2("users/ann", mapOf("name" to "Ann")), 8)
        run(app, p_2("users/ann", null), 7)
        assertNull(get(app, "users/ann"))
    }

    @Test
    fun writeBatchIsAllOrNothing() {
        val app = t_2("batch", false)
        run(app, p_2("users/b", mapOf("n" to 0)), 8)
        val set = f0_2(h0_2.SET, "users/a", mapOf("n" to 1, "m" to 1))
        // Commands apply in order: the SET writes n and m, the UPDATE changes m to 2, and the
        // delete removes users/b.
        run(app, listOf(set, f0_2(h0_2.UPDATE, "users/a", mapOf("m" to 2)), f0_2(h0_2.DELETE_TYPE, "users/b", null)), 10)
        assertEquals(mapOf("n" to 1, "m" to 2), get(app, "users/a"))
        assertNull(get(app, "users/b"))
        // Each batch sets users/c and then sends a SET or UPDATE with null data; both batches fail
        // and users/c is never written.
        for (type in listOf(h0_2.SET, h0_2.UPDATE)) {
            run(app, listOf(f0_2(h0_2.SET, "users/c", mapOf("n" to 3)), f0_2(type, "users/a", null)), 10)
        }
        assertEquals(2, reply.errors.size)
        assertNull(get(app, "users/c"))
    }

    @Test
    fun indexConfigurationAndManager() {
        val app = t_2("indexes", true)
        val indexes = """{"indexes": [{"collectionGroup": "users", "fields": [{"fieldPath": "age"}]},
            {"collectionGroup": "rooms", "fields": [{"fieldPath": "size"}, {"fieldPath": "name"}]}]}"""
        run(app, indexes, 6)
        // Truncated JSON gives one error and leaves the indexes from the first call in place.
        run(app, "{\"indexes\": [{", 6)
        assertEquals(1, reply.errors.size)
        val firestore = i_2.a(app)
        val storage = firestore.k.ensureConfigured().localStore.store
        // Indexes are kept as pairs of collection group and field paths, in the given order.
        assertEquals(listOf("users" to listOf("age"), "rooms" to listOf("size", "name")), storage.indexes)
        run(app, w_2.ENABLE_INDEX_AUTO_CREATION, 11)
        val manager = firestore.m
        get(app, "users/x")
        // The auto-creation flag in storage is checked only after a get has run against the store.
        assertEquals(true, storage.indexAutoCreation)
        run(app, w_2.DISABLE_INDEX_AUTO_CREATION, 11)
        run(app, w_2.DELETE_ALL_INDEXES, 11)
        get(app, "users/x")
        assertEquals(false, storage.indexAutoCreation)
        // Disabling auto-creation and then deleting all indexes leaves the flag false and the list
        // empty.
        assertEquals(emptyList<Any>(), storage.indexes)
        // The same manager object is kept across these commands.
        assertSame(manager, firestore.m)
        val off = t_2("no-persistence", false)
        // For an app built with false, kind 11 replies null, adds no error and leaves no manager.
        run(off, w_2.ENABLE_INDEX_AUTO_CREATION, 11)
        assertNull(i_2.a(off).m)
        assertNull(reply.values.last())
        assertEquals(1, reply.errors.size)
    }
}
