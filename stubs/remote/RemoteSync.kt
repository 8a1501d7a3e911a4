// Stand-in for Firestore's remote store and the Firestore server behind it: flush() acknowledges each
// pending batch at once, with success, or NOT_FOUND for a batch whose precondition failed.
package remote

import com.google.firebase.firestore.FirebaseFirestoreException
import sync.SyncEngine

class RemoteSync(private val syncEngine: SyncEngine) {
    fun flush() {
        val storage = syncEngine.store.store
        @Suppress("UNCHECKED_CAST")
        val batches = storage.call("Acknowledge batches") {
            LinkedHashMap(storage.pendingBatches).also { storage.pendingBatches.clear() }
        } as Map<Int, Boolean>
        for ((batchId, failed) in batches) {
            val completion = syncEngine.registry[syncEngine.currentUser]?.remove(batchId) ?: continue
            if (failed) {
                completion.setException(
                    FirebaseFirestoreException("No document to update", FirebaseFirestoreException.Code.NOT_FOUND)
                )
            } else {
                completion.setResult(null)
            }
        }
    }
}
