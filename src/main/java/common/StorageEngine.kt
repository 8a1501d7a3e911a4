package common

import bundle.BundleHeader
import bundle.StoredQuery
import local.TargetStore
import java.util.concurrent.Callable

/** In-memory persistence; [call] and [run] work on it under its lock. */
class StorageEngine {
    @JvmField
    val documents = HashMap<String, Map<String, Any?>>()

    /** Batches written locally and not yet acknowledged: batch id -> whether its precondition failed. */
    @JvmField
    val pendingBatches = LinkedHashMap<Int, Boolean>()

    @JvmField
    var nextBatchId = 1

    @JvmField
    val bundles = HashMap<String, BundleHeader>()

    @JvmField
    val namedQueries = HashMap<String, StoredQuery>()

    /** Collection group -> field paths of each configured index. */
    @JvmField
    val indexes = ArrayList<Pair<String, List<String>>>()

    @JvmField
    var indexAutoCreation = false

    private val targetStore = TargetStore()

    fun targets() = targetStore

    @Synchronized
    fun call(name: String, callable: Callable<*>): Any? = callable.call()

    @Synchronized
    fun run(name: String, runnable: Runnable) = runnable.run()
}
