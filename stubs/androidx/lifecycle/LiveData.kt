// Stand-in for AndroidX Lifecycle (served only as AARs that Maven leaves off the class path): LiveData
// with its observers, the obfuscated observer type e0_2, and i0_2, the holder of Firestore's index manager.
package androidx.lifecycle

fun interface e0_2 {
    fun onChanged(value: Any?)
}

open class LiveData {
    val observers = LinkedHashSet<e0_2>()

    fun j(observer: e0_2) {
        observers.remove(observer)
    }
}

class i0_2(val kind: Int, val flag: Boolean) {
    @JvmField
    var b: Any? = null
}
