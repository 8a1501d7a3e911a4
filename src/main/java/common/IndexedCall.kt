package common

import bundle.BundleHeader
import sync.Component
import java.util.concurrent.Callable

/** Kind 20: has this bundle, or a newer one of its id, been saved. Kind 21: the named query of that name. */
class IndexedCall(private val kind: Int, private val localStore: Component, private val arg: Any?) : Callable<Any?> {
    override fun call(): Any? {
        val storage = localStore.store
        if (kind == 20) {
            val header = arg as BundleHeader
            val saved = storage.bundles[header.id] ?: return false
            return saved.createTime >= header.createTime
        }
        return storage.namedQueries[arg as String]
    }
}
