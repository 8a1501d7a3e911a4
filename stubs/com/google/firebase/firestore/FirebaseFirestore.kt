// Stand-in for Cloud Firestore's Android client (com.google.firebase.firestore), which no registry here
// serves: the instance of one app, whose reads and writes go through the project's own client core.
package com.google.firebase.firestore

import androidx.lifecycle.i0_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONException
import org.json.JSONObject
import queues.ClientProvider

class PersistentCacheSettings

/** The settings: persistence (c) and the cache settings (e). */
class FirebaseFirestoreSettings(@JvmField val c: Boolean, @JvmField val e: PersistentCacheSettings? = null)

class FirebaseFirestore(@JvmField val appName: String, @JvmField val j: FirebaseFirestoreSettings) {
    @JvmField
    val k = ClientProvider(this)

    @JvmField
    var m: i0_2? = null

    @JvmField
    val h = UserDataReader()

    fun d(path: String) = DocumentReference(path, this)

    fun k(reference: DocumentReference) {
        require(reference.firestore === this) {
            "Provided document reference is from a different Cloud Firestore instance."
        }
    }

    /** Sets the index configuration: {"indexes": [{"collectionGroup": ..., "fields": [{"fieldPath": ...}]}]}. */
    fun i(json: String): Task<Any?> {
        val completion = TaskCompletionSource<Any?>()
        try {
            val parsed = ArrayList<Pair<String, List<String>>>()
            val indexes = JSONObject(json).getJSONArray("indexes")
            for (n in 0 until indexes.length()) {
                val index = indexes.getJSONObject(n)
                val fields = index.getJSONArray("fields")
                val paths = (0 until fields.length()).map { fields.getJSONObject(it).getString("fieldPath") }
                parsed.add(index.getString("collectionGroup") to paths)
            }
            val storage = k.ensureConfigured().localStore.store
            storage.run("Configure indexes") {
                storage.indexes.clear()
                storage.indexes.addAll(parsed)
            }
            completion.setResult(null)
        } catch (e: JSONException) {
            completion.setException(IllegalArgumentException("Failed to parse index configuration", e))
        }
        return completion.task
    }
}
