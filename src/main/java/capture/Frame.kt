/*
 * An image frame: its size, its pixel format code and its raw bytes.
 */
package capture

class Frame(val width: Int, val height: Int, val format: Int, val bytes: ByteArray)
