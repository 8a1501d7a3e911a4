// Stand-in for Cloud Firestore's LoadBundleTask and its progress (com.google.firebase.firestore): a Task
// that also keeps every progress it is given.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class LoadBundleTask {
    private val completion = TaskCompletionSource<LoadBundleTaskProgress>()
    val task: Task<LoadBundleTaskProgress>
        get() = completion.task
    val progress = ArrayList<LoadBundleTaskProgress>()

    fun a(e: Exception) = completion.setException(e)

    fun b(progress: LoadBundleTaskProgress) {
        c(progress)
        completion.setResult(progress)
    }

    fun c(progress: LoadBundleTaskProgress) {
        this.progress.add(progress)
    }
}

data class LoadBundleTaskProgress(
    val documentsLoaded: Int,
    val totalDocuments: Int,
    val bytesLoaded: Long,
    val totalBytes: Long,
    val exception: Exception?,
    val taskState: TaskState
) {
    enum class TaskState { RUNNING, SUCCESS }
}
