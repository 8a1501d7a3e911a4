/*
 * A future completed with the loaded font bytes or with the failure.
 */
package callbacks

import java.util.concurrent.CompletableFuture

class LoadResult : CompletableFuture<ByteArray>() {
    fun loaded(font: ByteArray) = complete(font)

    fun fail(t: Throwable) = completeExceptionally(t)
}
