/*
 * A callback with one method for a value and one for a failure.
 */
package replies

interface Reply {
    fun success(value: Any?)

    fun error(t: Throwable)
}
