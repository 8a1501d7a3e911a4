// Stand-in for Firebase App Check (com.google.firebase.appcheck), which no registry here serves: one
// instance per app.
package com.google.firebase.appcheck

import platform.Apps

class FirebaseAppCheck private constructor(val app: Apps) {
    companion object {
        private val instances = HashMap<Apps, FirebaseAppCheck>()

        @JvmStatic
        fun getInstance(app: Apps): FirebaseAppCheck = synchronized(instances) {
            instances.getOrPut(app) { FirebaseAppCheck(app) }
        }
    }
}
