package callbacks

import java.util.concurrent.CompletableFuture

/** The future of the emoji font's bytes. */
class LoadResult : CompletableFuture<ByteArray>() {
    fun loaded(font: ByteArray) = complete(font)

    fun fail(t: Throwable) = completeExceptionally(t)
}
