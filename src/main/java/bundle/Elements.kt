package bundle

import client.QuerySpec
import client.TargetSpec
import java.time.Instant

data class BundleHeader(val id: String, val createTime: Instant, val totalDocuments: Int, val totalBytes: Long)

data class StoredQuery(val name: String, val query: BundledQuery, val readTime: String?)

data class BundledQuery(val target: TargetSpec, val limitType: QuerySpec.LimitType)

/** A document of the bundle; data is null for a document's metadata alone. */
data class BundleDocument(val path: String, val data: Map<String, Any?>?)
