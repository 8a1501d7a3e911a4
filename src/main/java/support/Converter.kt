/*
 * Turns a frame into a map of its width, height, format code and bytes.
 */
package support

import capture.Frame

class Converter {
    companion object {
        @JvmStatic
        fun convert(frame: Frame): Map<String, Any?> =
            mapOf("width" to frame.width, "height" to frame.height, "format" to frame.format, "bytes" to frame.bytes)
    }
}
