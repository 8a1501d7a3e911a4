/*
 * Parses a bundle one element at a time. nextElement reads the decimal length prefix up to the
 * opening brace, then reads the rest of that JSON object. decode turns the object into a
 * BundleHeader, StoredQuery or BundleDocument, depending on its top-level key. Named queries go
 * through query, which rebuilds a TargetSpec and a limit type; document fields go through fields
 * and value, which unwrap Firestore's typed JSON values. bytesRead grows with each element, and
 * fail logs and closes the input.
 */
package bundle

import android.util.Log
import client.QuerySpec
import client.TargetSpec
import conversion.Converters
import org.json.JSONObject
import java.io.DataInputStream
import java.io.InputStream
import java.time.Instant

/** Reads a bundle: each element is its length in bytes, in decimal, then that many bytes of JSON. */
class BundleStream(@JvmField val input: InputStream) {
    @JvmField
    var metadata: BundleHeader? = null

    /**
     * Counts the prefix characters plus the element bytes; for "12{...}" it grows by 2 + 12 = 14.
     */
    @JvmField
    var bytesRead = 0L

    /** The next element, or null at the end of the bundle. */
    fun nextElement(): Any? {
        val length = StringBuilder()
        // The '{' ends the prefix and is consumed here, so it is put back below as the buffer's
        // first byte.
        while (true) {
            val b = input.read()
            // Input that ends between elements ends the bundle, but input that ends inside a
            // prefix is an error.
            if (b == -1) {
                if (length.isBlank()) return null
                throw IllegalArgumentException("Reached the end of bundle when a length string is expected.")
            }
            if (b == '{'.code) break
            length.append(b.toChar())
        }
        // Whitespace around the digits is dropped; a prefix that is not a number throws
        // NumberFormatException.
        val size = length.toString().trim().toInt()
        val json = ByteArray(size)
        json[0] = '{'.code.toByte()
        // readFully waits for all remaining bytes and throws EOFException if the stream ends
        // first.
        DataInputStream(input).readFully(json, 1, size - 1)
        bytesRead += length.length + size
        return decode(JSONObject(String(json, Charsets.UTF_8)))
    }

    fun fail(message: String) {
        Log.w("BundleStream", message)
        input.close()
    }

    /**
     * The keys are tried in this order, and an element with none of them throws.
     */
    private fun decode(json: JSONObject): Any {
        json.optJSONObject("metadata")?.let {
            return BundleHeader(it.getString("id"), Instant.parse(it.getString("createTime")), it.getInt("totalDocuments"), it.getLong("totalBytes"))
        }
        json.optJSONObject("namedQuery")?.let {
            return StoredQuery(it.getString("name"), query(it.getJSONObject("bundledQuery")), it.optString("readTime", null))
        }
        json.optJSONObject("documentMetadata")?.let { return BundleDocument(path(it.getString("name")), null) }
        json.optJSONObject("document")?.let { return BundleDocument(path(it.getString("name")), fields(it.optJSONObject("fields"))) }
        throw IllegalArgumentException("Cannot decode unknown bundle element: $json")
    }

    /**
     * For example, "projects/p/databases/d/documents/rooms/a" becomes "rooms/a".
     */
    private fun path(name: String) = name.substringAfter("/documents/")

    private fun query(json: JSONObject): BundledQuery {
        val query = json.getJSONObject("structuredQuery")
        val from = query.getJSONArray("from").getJSONObject(0)
        // A parent that ends at "/documents" gives "", so a top-level collection gets no parent
        // segment.
        val parent = json.getString("parent").substringAfter("/documents", "").trim('/')
        val collection = from.getString("collectionId")
        val group = if (from.optBoolean("allDescendants")) collection else null
        // A collection group query keeps only the parent; otherwise parent "rooms/a" and
        // collection "msgs" give "rooms/a/msgs".
        val path = if (group != null) parent else listOf(parent, collection).filter { it.isNotEmpty() }.joinToString("/")
        val target = TargetSpec(
            path,
            group,
            listOfNotNull(Converters.fromJson(query.opt("where"))),
            Converters.fromJson(query.optJSONArray("orderBy")) as List<*>? ?: emptyList<Any?>(),
            if (query.has("limit")) query.getLong("limit") else null,
            Converters.fromJson(query.opt("startAt")),
            Converters.fromJson(query.opt("endAt"))
        )
        // Any limitType other than "LAST", including a missing one, means limit to first.
        val limitType = if (json.optString("limitType") == "LAST") QuerySpec.LimitType.LIMIT_TO_LAST else QuerySpec.LimitType.LIMIT_TO_FIRST
        return BundledQuery(target, limitType)
    }

    /** Firestore's JSON values ({"stringValue": ...}, {"mapValue": {"fields": ...}}, ...) as plain ones. */
    private fun fields(json: JSONObject?): Map<String, Any?> =
        json?.keys()?.asSequence()?.associateWith { value(json.getJSONObject(it)) } ?: emptyMap()

    private fun value(json: JSONObject): Any? {
        // A typed value has exactly one key naming its type, so the first key is taken.
        val type = json.keys().next()
        return when (type) {
            "nullValue" -> null
            "integerValue" -> json.getString(type).toLong()
            "mapValue" -> fields(json.getJSONObject(type).optJSONObject("fields"))
            "arrayValue" -> json.getJSONObject(type).optJSONArray("values")
                ?.let { values -> (0 until values.length()).map { value(values.getJSONObject(it)) } } ?: emptyList<Any?>()
            else -> json.get(type)
        }
    }
}
