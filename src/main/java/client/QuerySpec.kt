/*
 * Plain query descriptions. TargetSpec holds the path, group, filters, order, limit and cursors,
 * and QuerySpec also says whether the limit counts from the first or the last result.
 */
package client

data class TargetSpec(
    val path: String,
    val collectionGroup: String?,
    val filters: List<Any?>,
    val orderBy: List<Any?>,
    val limit: Long?,
    val startAt: Any?,
    val endAt: Any?
)

data class QuerySpec(
    val path: String,
    val collectionGroup: String?,
    val filters: List<Any?>,
    val orderBy: List<Any?>,
    val limit: Long?,
    val limitType: LimitType,
    val startAt: Any?,
    val endAt: Any?
) {
    enum class LimitType { LIMIT_TO_FIRST, LIMIT_TO_LAST }
}
