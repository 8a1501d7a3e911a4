// Stand-in for Cloud Firestore's DocumentReference and the types its calls take and give
// (com.google.firebase.firestore); every write goes through the project's ClientCore.write.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import common.BatchWriter
import mutations.DeleteMutation
import mutations.PatchMutation
import mutations.Precondition
import mutations.parentOf

class DocumentReference(@JvmField val a: String, @JvmField val firestore: FirebaseFirestore) {
    fun b(): Task<Any?> = firestore.k.ensureConfigured().write(listOf(DeleteMutation(a, Precondition.NONE)))

    /** Reads the document; the local store holds what the server acknowledged, so every source reads it. */
    fun c(source: Source): Task<DocumentSnapshot> {
        val client = firestore.k.ensureConfigured()
        val storage = client.localStore.store
        val completion = TaskCompletionSource<DocumentSnapshot>()
        client.queue.enqueue {
            @Suppress("UNCHECKED_CAST")
            val data = storage.call("Read document") { storage.documents[a] } as Map<String, Any?>?
            completion.setResult(DocumentSnapshot(a, data))
        }
        return completion.task
    }

    fun e(data: Any?, options: SetOptions): Task<Any?> = BatchWriter(firestore).set(this, data, options).commit()

    fun f(field: FieldPath, value: Any?, vararg more: Any?): Task<Any?> {
        val fields = linkedMapOf(field to value)
        for (n in more.indices step 2) {
            fields[more[n] as FieldPath] = more[n + 1]
        }
        val parsed = firestore.h.parseUpdateData(fields)
        val mutation = PatchMutation(a, parsed.data, parsed.mask, Precondition.exists(true), parsed.transforms)
        return firestore.k.ensureConfigured().write(listOf(mutation))
    }
}

data class FieldPath(val segments: List<String>) {
    companion object {
        @JvmStatic
        fun b(dotted: String) = FieldPath(dotted.split('.'))
    }
}

class ParsedUpdate(val data: Map<String, Any?>, val mask: List<FieldPath>, val transforms: List<Any?>)

class UserDataReader {
    /** Dotted keys and FieldPaths become nested data, and each of them a path of the mask. */
    fun parseUpdateData(data: Map<*, *>?): ParsedUpdate {
        val nested = HashMap<String, Any?>()
        val mask = ArrayList<FieldPath>()
        for ((key, value) in data!!) {
            val path = key as? FieldPath ?: FieldPath.b(key as String)
            mask.add(path)
            parentOf(nested, path, true)!![path.segments.last()] = value
        }
        return ParsedUpdate(nested, mask, emptyList())
    }
}

/** Set options: c overwrites, d merges all fields, a(fields) merges those fields. */
class SetOptions private constructor(@JvmField val merge: Boolean, @JvmField val fields: List<FieldPath>?) {
    companion object {
        @JvmField
        val c = SetOptions(false, null)

        @JvmField
        val d = SetOptions(true, null)

        @JvmStatic
        fun a(fields: List<FieldPath>) = SetOptions(true, fields)
    }
}

class DocumentSnapshot(@JvmField val path: String, @JvmField val data: Map<String, Any?>?) {
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }
}

enum class Source { DEFAULT, SERVER, CACHE }

class FirebaseFirestoreException(message: String, @JvmField val code: Code, cause: Throwable? = null) :
    Exception(message, cause) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND }
}
