/*
 * Collects set operations as PatchMutations and hands the whole list to the client's write in one
 * commit. After commit, any further set or commit throws IllegalStateException.
 */
package common

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import mutations.Mutation
import mutations.PatchMutation
import mutations.Precondition

class BatchWriter(@JvmField val firestore: FirebaseFirestore) {
    @JvmField
    val mutations = ArrayList<Mutation>()
    private var committed = false

    /** A plain set replaces the document; a merge writes only the merged fields, or every field given. */
    fun set(reference: DocumentReference, data: Any?, options: SetOptions): BatchWriter {
        firestore.k(reference)
        verifyNotCommitted()
        @Suppress("UNCHECKED_CAST")
        val fields = data as Map<String, Any?>
        // A merge without explicit fields uses every leaf: {a: {b: 1}, c: {}} gives a.b and c,
        // because an empty map counts as a leaf.
        val mask = if (options.merge) options.fields ?: leafPaths(fields, emptyList()) else null
        mutations.add(PatchMutation(reference.a, fields, mask, Precondition.NONE, emptyList()))
        return this
    }

    fun verifyNotCommitted() = check(!committed) { "A write batch can no longer be used after commit() has been called." }

    fun commit(): Task<Any?> {
        verifyNotCommitted()
        // The flag is set before the write starts, so a second commit is refused even if the write
        // throws.
        committed = true
        return firestore.k.ensureConfigured().write(mutations)
    }

    private fun leafPaths(map: Map<*, *>, prefix: List<String>): List<FieldPath> = map.flatMap { (key, value) ->
        val path = prefix + (key as String)
        if (value is Map<*, *> && value.isNotEmpty()) leafPaths(value, path) else listOf(FieldPath(path))
    }
}
