/*
 * Records a bundle's header in the local store, keyed by bundle id, replacing any earlier header
 * with that id.
 */
package support

import bundle.BundleHeader
import sync.Component

/** Kind 17 saves the bundle's metadata. */
class SaveTask(val kind: Int, private val localStore: Component, private val metadata: BundleHeader) : Runnable {
    override fun run() {
        localStore.store.bundles[metadata.id] = metadata
    }
}
