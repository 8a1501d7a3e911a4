// Stand-in for the camera effect's OpenGL renderer, which needs a GPU: it only keeps the range it was
// initialised with.
package effects

import common.DisplayRange

class GlRenderer {
    var range: DisplayRange? = null
        private set

    fun init(range: DisplayRange) {
        check(this.range == null) { "Renderer is already initialized" }
        this.range = range
    }
}
