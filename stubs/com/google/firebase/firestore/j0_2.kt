// Stand-in for Firestore's obfuscated callable type (com.google.firebase.firestore.j0_2): the caller's
// callable that starts a Task.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

fun interface j0_2 {
    fun call(): Task<*>
}
