/*
 * FontLoader reads the whole font from a content provider on a background executor and reports
 * through LoadCallback. LoadCallback completes a LoadResult future and then shuts its executor
 * down, whether loading worked or not.
 */
package emoji

import android.content.Context
import android.net.Uri
import callbacks.LoadResult
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

/** Reads the emoji font from the provider of [authority] on [executor]. */
class FontLoader(private val context: Context, private val authority: String) {
    @JvmField
    val lock = Any()

    /**
     * The executor must be set, under the lock, before load is called; otherwise load throws on
     * the caller's thread.
     */
    @JvmField
    var executor: Executor? = null

    fun load(callback: LoadCallback) {
        val executor = synchronized(lock) { checkNotNull(executor) { "No executor for the font loader" } }
        executor.execute {
            try {
                // A null stream and any read error both end in onFailed.
                val font = checkNotNull(context.contentResolver.openInputStream(Uri.parse("content://$authority"))) { "The font provider gave no font" }
                callback.onLoaded(font.use { it.readBytes() })
            } catch (t: Throwable) {
                callback.onFailed(t)
            }
        }
    }
}

/** Tells [future] how loading ended and shuts [executor] down. */
class LoadCallback(private val future: LoadResult, private val executor: ThreadPoolExecutor) {
    fun onLoaded(font: ByteArray) {
        try {
            future.loaded(font)
        } finally {
            executor.shutdown()
        }
    }

    fun onFailed(t: Throwable) {
        try {
            future.fail(t)
        } finally {
            executor.shutdown()
        }
    }
}
