package mutations

import com.google.firebase.firestore.FieldPath

abstract class Mutation(@JvmField val key: String, @JvmField val precondition: Precondition) {
    /** The document after this mutation, or null when it is deleted. */
    abstract fun apply(document: Map<String, Any?>?): Map<String, Any?>?
}

class DeleteMutation(key: String, precondition: Precondition) : Mutation(key, precondition) {
    override fun apply(document: Map<String, Any?>?): Map<String, Any?>? = null
}

/** Writes the fields of [mask] from [data]; a null mask replaces the whole document with [data]. */
class PatchMutation(
    key: String,
    @JvmField val data: Map<String, Any?>,
    @JvmField val mask: List<FieldPath>?,
    precondition: Precondition,
    @JvmField val transforms: List<Any?>
) : Mutation(key, precondition) {
    @Suppress("UNCHECKED_CAST")
    override fun apply(document: Map<String, Any?>?): Map<String, Any?>? {
        val source = deepCopy(data) as MutableMap<String, Any?>
        if (mask == null) return source
        val result = deepCopy(document ?: emptyMap<String, Any?>()) as MutableMap<String, Any?>
        for (path in mask) {
            val last = path.segments.last()
            val from = parentOf(source, path, false)
            if (from != null && from.containsKey(last)) {
                parentOf(result, path, true)!![last] = from[last]
            } else {
                parentOf(result, path, false)?.remove(last)
            }
        }
        return result
    }
}

class Precondition private constructor(private val exists: Boolean?) {
    fun isValidFor(document: Map<String, Any?>?) = exists == null || exists == (document != null)

    companion object {
        @JvmField
        val NONE = Precondition(null)

        @JvmStatic
        fun exists(flag: Boolean) = Precondition(flag)
    }
}

/** A copy of [value] in which every map and list is a new one. */
fun deepCopy(value: Any?): Any? = when (value) {
    is Map<*, *> -> HashMap<String, Any?>().also { copy -> value.forEach { (k, v) -> copy[k as String] = deepCopy(v) } }
    is List<*> -> value.map { deepCopy(it) }
    else -> value
}

/** The map under [root] that holds the last segment of [path]; missing maps are made when [create] is set. */
@Suppress("UNCHECKED_CAST")
fun parentOf(root: MutableMap<String, Any?>, path: FieldPath, create: Boolean): MutableMap<String, Any?>? {
    var map = root
    for (segment in path.segments.dropLast(1)) {
        map = map[segment] as? MutableMap<String, Any?>
            ?: if (create) HashMap<String, Any?>().also { map[segment] = it } else return null
    }
    return map
}
