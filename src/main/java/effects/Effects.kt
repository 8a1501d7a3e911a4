/*
 * An effect processor with a renderer and a closed flag that other threads can see.
 */
package effects

class EffectProcessor {
    @Volatile
    var closed = false
    val renderer = GlRenderer()
}

data class OutputSurface(val width: Int, val height: Int)
