package errors

import java.util.concurrent.ExecutionException

object ErrorFactory {
    @JvmStatic
    fun noUser(): Exception = IllegalStateException("No user is signed in.")

    /** The cause of an ExecutionException, else [e] itself. */
    @JvmStatic
    fun fromException(e: Exception): Throwable = (e as? ExecutionException)?.cause ?: e
}
