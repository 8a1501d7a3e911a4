/*
 * Maps string options from Dart to Firestore enums, document snapshots to plain maps, and org.json
 * values to Kotlin maps and lists. toSource and toServerTimestampBehavior fall back to
 * Source.DEFAULT and ServerTimestampBehavior.NONE for null or unknown strings.
 */
package conversion

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.Source
import org.json.JSONArray
import org.json.JSONObject

object Converters {
    /**
     * Each inner list holds the segments of one nested field path, for example ["a", "b"] for a.b.
     */
    @JvmStatic
    fun toFieldPaths(fields: List<List<String>>) = fields.map { FieldPath(it) }

    @JvmStatic
    fun toSource(source: String?) = when (source) {
        "server" -> Source.SERVER
        "cache" -> Source.CACHE
        else -> Source.DEFAULT
    }

    @JvmStatic
    fun toServerTimestampBehavior(behavior: String?) = when (behavior) {
        "estimate" -> DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        "previous" -> DocumentSnapshot.ServerTimestampBehavior.PREVIOUS
        else -> DocumentSnapshot.ServerTimestampBehavior.NONE
    }

    /** No server timestamps are written here, so [behavior] leaves the data as it is. */
    @JvmStatic
    fun toPigeonSnapshot(snapshot: DocumentSnapshot, behavior: DocumentSnapshot.ServerTimestampBehavior): Map<String, Any?> =
        mapOf("path" to snapshot.path, "data" to snapshot.data)

    /** A JSON value as maps, lists and plain values. */
    @JvmStatic
    fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        // A JSON null becomes a Kotlin null instead of the JSONObject.NULL sentinel.
        JSONObject.NULL -> null
        else -> value
    }
}
