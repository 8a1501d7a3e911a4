/*
 * Bridges one Task into a TaskCompletionSource: a failure sets the exception, and a success sets
 * the result.
 */
package continuations

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/** Passes the finished task's result or exception on to [completion]. */
class ContinuationAdapter(private val completion: TaskCompletionSource<Any?>, val kind: Int) : Continuation<Any?, Any?> {
    override fun then(task: Task<Any?>): Any? {
        val error = task.exception
        if (error != null) {
            completion.setException(error)
        } else {
            completion.setResult(task.result)
        }
        // The adapter's own continuation task carries null, so callers read the outcome from the
        // completion.
        return null
    }
}
