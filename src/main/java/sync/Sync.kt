/*
 * Holds sync state: the current user (starting with a null uid), each user's pending batch
 * completion sources keyed by batch id, a RemoteSync bound to this engine, and the callback that
 * receives document changes. Component pairs a StorageEngine with an id counter and that store's
 * targets.
 */
package sync

import com.google.android.gms.tasks.TaskCompletionSource
import common.StorageEngine
import helpers.IdCounter
import remote.RemoteSync
import users.UserKey

class SyncEngine(@JvmField val store: Component) {
    /** The completion of each user's pending batches, by batch id. */
    @JvmField
    val registry = HashMap<UserKey, MutableMap<Int, TaskCompletionSource<Any?>>>()

    @JvmField
    var currentUser = UserKey(null)

    @JvmField
    val remoteStore = RemoteSync(this)

    @JvmField
    var callback: ((Map<String, Map<String, Any?>?>) -> Unit)? = null

    fun assertCallback(method: String) {
        // checkNotNull throws IllegalStateException with this message, which names the calling
        // method.
        checkNotNull(callback) { "Trying to call $method before setting callback" }
    }

    fun emitChanges(changes: Map<String, Map<String, Any?>?>, remoteEvent: Any?) {
        // Empty change maps are skipped, and changes are dropped without error while no callback
        // is set.
        if (changes.isNotEmpty()) callback?.invoke(changes)
    }
}

/** The local store. */
class Component(@JvmField val store: StorageEngine) {
    @JvmField
    val idGenerator = IdCounter(2)

    @JvmField
    val registry = store.targets()
}
