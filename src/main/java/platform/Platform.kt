package platform

import java.util.Date

/** The app of a name; one instance per name. */
class Apps private constructor(@JvmField val name: String) {
    companion object {
        private val all = HashMap<String, Apps>()

        @JvmStatic
        fun named(name: String): Apps = synchronized(all) { all.getOrPut(name) { Apps(name) } }
    }
}

data class WriteTime(val date: Date)
