/*
 * Holds one mutable integer, read and written through its field.
 */
package helpers

class IdCounter(@JvmField var next: Int)
