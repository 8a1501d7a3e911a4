// Stand-in for Firebase Authentication (com.google.firebase.auth), a sign-in service that is not rebuilt:
// it keeps the signed-in user and issues that user's ID tokens locally.
package com.google.firebase.auth

import accountdata.UserImpl
import accounts.TokenResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import platform.Apps
import java.util.UUID

class FirebaseAuth private constructor(val app: Apps) {
    /**
     * Settable here, unlike Firebase Authentication, where the current user changes only through
     * sign-in, sign-out or updateCurrentUser.
     */
    var currentUser: UserImpl? = null
    private val tokens = HashMap<String, TokenResult>()

    fun i(user: UserImpl, forceRefresh: Boolean): Task<TokenResult> {
        val source = TaskCompletionSource<TokenResult>()
        synchronized(tokens) {
            var token = tokens[user.uid]
            if (token == null || forceRefresh) {
                val now = System.currentTimeMillis()
                token = TokenResult(UUID.randomUUID().toString(), now, now + 3_600_000)
                tokens[user.uid] = token
            }
            source.setResult(token)
        }
        return source.task
    }

    companion object {
        private val instances = HashMap<Apps, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: Apps): FirebaseAuth = synchronized(instances) {
            instances.getOrPut(app) { FirebaseAuth(app) }
        }
    }
}
