/*
 * A future completed either by set with a value or by setException with an error.
 */
package futures

import java.util.concurrent.CompletableFuture

class Completer : CompletableFuture<Any?>() {
    fun set(value: Any?) = complete(value)

    fun setException(t: Throwable) = completeExceptionally(t)
}
