package bundle

import com.google.firebase.firestore.LoadBundleTaskProgress
import sync.Component

/** Gathers a bundle's documents and named queries, and stores them at the end. */
class BundleApplier(private val localStore: Component, private val metadata: BundleHeader) {
    private val documents = LinkedHashMap<String, Map<String, Any?>?>()
    private val queries = ArrayList<StoredQuery>()
    private var bytesLoaded = 0L

    /** Adds an element worth [bytes]; returns RUNNING progress when it adds a document, else null. */
    fun addElement(element: Any, bytes: Long): LoadBundleTaskProgress? {
        bytesLoaded += bytes
        if (element is StoredQuery) queries.add(element)
        if (element !is BundleDocument) return null
        val before = documents.size
        if (element.data != null || element.path !in documents) documents[element.path] = element.data
        if (documents.size == before) return null
        return LoadBundleTaskProgress(
            documents.size, metadata.totalDocuments, bytesLoaded, metadata.totalBytes, null,
            LoadBundleTaskProgress.TaskState.RUNNING
        )
    }

    /** Stores the documents (a document's metadata alone deletes it) and the named queries; returns the changes. */
    fun applyChanges(): Map<String, Map<String, Any?>?> {
        val storage = localStore.store
        storage.run("Apply bundle documents") {
            for ((path, data) in documents) {
                if (data == null) storage.documents.remove(path) else storage.documents[path] = data
            }
            for (query in queries) storage.namedQueries[query.name] = query
        }
        return documents
    }
}
