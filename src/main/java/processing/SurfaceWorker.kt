/*
 * A surface worker with a renderer and a closed flag that other threads can see.
 */
package processing

import effects.GlRenderer

class SurfaceWorker {
    @Volatile
    var closed = false
    val renderer = GlRenderer()
}
