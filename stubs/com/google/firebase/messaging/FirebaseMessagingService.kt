// Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging), which no registry here
// serves: b(intent) turns a delivered intent's extras into the message data.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    fun b(intent: Intent) {
        val extras = intent.extras
        val data = HashMap<String, String?>()
        extras?.keySet()?.forEach { data[it] = extras.getString(it) }
        onMessageReceived(data)
    }

    open fun onMessageReceived(data: Map<String, String?>) {}
}
