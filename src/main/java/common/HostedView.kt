/*
 * A view that exposes lifecycle data, plus a display's encoding and bit depth.
 */
package common

import androidx.lifecycle.LiveData

interface HostedView {
    fun lifecycleData(): LiveData?
}

data class DisplayRange(val encoding: Int, val bitDepth: Int)
