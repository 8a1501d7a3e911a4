/*
 * Wires a single-thread task queue, an in-memory local store and a sync engine into one client.
 * The sync engine's callback fans each change set out to every registered AsyncListener. Public
 * operations first check that the queue's executor is still running, then enqueue their work so
 * that it runs in submission order. ClientTask with kind 3 clears all indexes under the storage
 * lock.
 */
package client

import app.tasks.PluginTaskRunnable
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import common.StorageEngine
import mutations.Mutation
import queues.TaskQueue
import sync.Component
import sync.SyncEngine
import java.util.concurrent.CopyOnWriteArrayList

/** The Firestore client: its queue, local store and sync engine; emitted changes go to [listeners]. */
class ClientCore {
    @JvmField
    val queue = TaskQueue()

    @JvmField
    val localStore = Component(StorageEngine())

    @JvmField
    val syncEngine = SyncEngine(localStore)

    @JvmField
    val listeners = CopyOnWriteArrayList<AsyncListener>()

    init {
        // The copy-on-write list lets listeners be added or removed while a change set is being
        // delivered.
        syncEngine.callback = { changes -> listeners.forEach { it.onEvent(changes, null) } }
    }

    fun setIndexAutoCreation(flag: Boolean) {
        verifyNotTerminated()
        val storage = localStore.store
        queue.enqueue { storage.run("Set index auto creation") { storage.indexAutoCreation = flag } }
    }

    fun verifyNotTerminated() = check(!queue.executor.isShutdown) { "The client has already been terminated" }

    fun write(mutations: List<Mutation>): Task<Any?> {
        verifyNotTerminated()
        val completion = TaskCompletionSource<Any?>()
        // The write runs later on the queue, and the caller gets the task at once.
        queue.enqueue(PluginTaskRunnable(this, mutations, completion, 24))
        return completion.task
    }
}

/** Kind 3 deletes all indexes. */
class ClientTask(private val client: ClientCore, val kind: Int) : Runnable {
    override fun run() {
        val storage = client.localStore.store
        storage.run("Delete all indexes") { storage.indexes.clear() }
    }
}
