// Stand-in for the Flutter Firestore plugin's generated Pigeon types and its instance cache
// (io.flutter.plugins.firebase.firestore).
package io.flutter.plugins.firebase.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings

/** The app: its name and whether persistence is enabled. */
class t_2(@JvmField val a: String, @JvmField val b: Boolean)

class i_2 {
    companion object {
        @JvmField
        val Y = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun a(app: t_2): FirebaseFirestore = synchronized(Y) {
            Y.getOrPut(app.a) { FirebaseFirestore(app.a, FirebaseFirestoreSettings(app.b)) }
        }
    }
}

/** A document request: path, data, set option, source and server timestamp behaviour. */
class p_2(
    @JvmField val a: String,
    @JvmField val b: Map<String, Any?>?,
    @JvmField val c: DocumentOption = DocumentOption(null, null),
    @JvmField val d: String? = null,
    @JvmField val e: String? = null
)

class DocumentOption(@JvmField val a: Boolean?, @JvmField val b: List<List<String>>?)

/** A write batch command: type, path, data and set option. */
class f0_2(
    @JvmField val a: h0_2,
    @JvmField val b: String,
    @JvmField val c: Map<String, Any?>?,
    @JvmField val d: DocumentOption = DocumentOption(null, null)
)

enum class h0_2 { SET, UPDATE, DELETE_TYPE }

enum class w_2 { ENABLE_INDEX_AUTO_CREATION, DISABLE_INDEX_AUTO_CREATION, DELETE_ALL_INDEXES }
