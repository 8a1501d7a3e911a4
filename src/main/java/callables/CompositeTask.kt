/*
 * Runs a write batch against the local store. It loads the documents of the given keys and applies
 * each mutation in order to that working copy. Only if every precondition holds does it write the
 * results back. The batch id and its outcome are recorded in pendingBatches either way.
 */
package callables

import local.WriteResult
import mutations.Mutation
import platform.WriteTime
import sync.Component
import java.util.concurrent.Callable

/**
 * Kind 4 writes a batch locally, all or nothing: when a precondition fails, no document is written and
 * the batch is kept as failed.
 */
class CompositeTask(
    private val localStore: Component,
    private val keys: Set<Any?>,
    private val mutations: List<Mutation>,
    val writeTime: WriteTime,
    val kind: Int
) : Callable<Any?> {
    override fun call(): Any? {
        val storage = localStore.store
        val documents = HashMap<String, Map<String, Any?>?>()
        for (key in keys) documents[key as String] = storage.documents[key]
        var failed = false
        for (mutation in mutations) {
            val document = documents[mutation.key]
            if (!mutation.precondition.isValidFor(document)) {
                failed = true
                break
            }
            documents[mutation.key] = mutation.apply(document)
        }
        // The id is taken even for a failed batch, so no two batches share one.
        val batchId = storage.nextBatchId++
        storage.pendingBatches[batchId] = failed
        if (failed) return WriteResult(batchId, emptyMap())
        // Every loaded key is written back, including keys that no mutation touched.
        for ((key, document) in documents) {
            if (document == null) storage.documents.remove(key) else storage.documents[key] = document
        }
        return WriteResult(batchId, documents)
    }
}
