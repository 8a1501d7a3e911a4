/*
 * A callback interface that receives each image as a map of its properties.
 */
package imaging

fun interface ImageOutput {
    fun onImage(image: Map<String, Any?>)
}
