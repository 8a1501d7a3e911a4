// Stand-in for Cloud Functions for Firebase's client (com.google.firebase.functions), which no registry
// here serves: the app, the region and the emulator that calls go to.
package com.google.firebase.functions

import platform.Apps
import remote.HostPort

class FirebaseFunctions(val app: Apps, val region: String) {
    var emulatorSettings: HostPort? = null
}
