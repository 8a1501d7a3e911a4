package queues

import client.ClientCore
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ClientProvider(@JvmField val firestore: FirebaseFirestore) {
    @JvmField
    var client: ClientCore? = null

    /** Creates the client on first use; returns it. */
    @Synchronized
    fun ensureConfigured(): ClientCore = client ?: ClientCore().also { client = it }
}

/** Runs its tasks in order on one background thread. */
class TaskQueue {
    val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "FirestoreWorker").apply { isDaemon = true } }

    fun enqueue(runnable: Runnable) = executor.execute(runnable)
}
