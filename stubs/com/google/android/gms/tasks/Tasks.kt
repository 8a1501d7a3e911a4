// Stand-in for Google Play services' Tasks API (com.google.android.gms.tasks), which no registry here
// serves: a Task completes once, with a result or an exception.
package com.google.android.gms.tasks

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

class Task<T> {
    private val done = CountDownLatch(1)
    private val onComplete = ArrayList<Runnable>()
    var isComplete = false
        private set
    /**
     * Reads null on a failed task in this stub, whereas the Play services getResult throws a
     * RuntimeExecutionException.
     */
    var result: T? = null
        private set
    var exception: Exception? = null
        private set

    internal fun complete(value: T?, error: Exception?) {
        val pending: List<Runnable>
        synchronized(this) {
            check(!isComplete) { "Task is already complete" }
            result = value
            exception = error
            isComplete = true
            pending = ArrayList(onComplete)
        }
        done.countDown()
        pending.forEach { it.run() }
    }

    internal fun await() = done.await()

    fun <R> continueWith(executor: Executor, continuation: Continuation<T, R>): Task<R> {
        val next = TaskCompletionSource<R>()
        val step = Runnable {
            executor.execute {
                try {
                    next.setResult(continuation.then(this))
                } catch (e: Exception) {
                    next.setException(e)
                }
            }
        }
        val runNow = synchronized(this) {
            if (!isComplete) onComplete.add(step)
            isComplete
        }
        if (runNow) step.run()
        return next.task
    }
}

fun interface Continuation<T, R> {
    fun then(task: Task<T>): R
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(value: T?) = task.complete(value, null)

    fun setException(e: Exception) = task.complete(null, e)
}

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>): T {
        task.await()
        task.exception?.let { throw ExecutionException(it) }
        @Suppress("UNCHECKED_CAST")
        return task.result as T
    }
}
