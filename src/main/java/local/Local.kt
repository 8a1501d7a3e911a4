/*
 * An in-memory registry of listen targets keyed by target id, with the last snapshot version, plus
 * the result type of a local write.
 */
package local

import client.TargetSpec

class TargetStore {
    @JvmField
    val records = HashMap<Int, TargetRecord>()

    @JvmField
    var snapshotVersion = 0L

    /**
     * A record with an existing target id replaces the earlier one.
     */
    fun add(record: TargetRecord) {
        records[record.targetId] = record
    }

    fun lastSnapshotVersion() = snapshotVersion
}

class TargetHolder {
    @JvmField
    var targetId = 0

    @JvmField
    var targetData: TargetRecord? = null
}

data class TargetRecord(val target: TargetSpec, val targetId: Int, val snapshotVersion: Long, val purpose: Purpose)

enum class Purpose { LISTEN }

/** The batch id and the changed documents (null for a deleted one). */
class WriteResult(@JvmField val batchId: Int, @JvmField val changes: Map<String, Map<String, Any?>?>)
