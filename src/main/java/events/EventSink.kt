/*
 * A callback interface that receives each event passed to success.
 */
package events

fun interface EventSink {
    fun success(event: Any?)
}
