/*
 * Holds the registered encoding backends by name, a list of queued target and event pairs, a lock
 * guard and a logger.
 */
package scheduling

import encoding.EncodingBackend
import transport.TransportEvent
import transport.TransportTarget
import java.util.logging.Logger

class EventScheduler {
    @JvmField
    val backendRegistry = HashMap<String, EncodingBackend>()

    @JvmField
    val guard = SynchronizationGuard()

    @JvmField
    val events = ArrayList<Pair<TransportTarget, TransportEvent>>()

    companion object {
        @JvmField
        val LOGGER: Logger = Logger.getLogger("EventScheduler")
    }
}

class SynchronizationGuard {
    /**
     * The method is synchronized on the guard, so sections run through one guard never overlap.
     */
    @Synchronized
    fun runCriticalSection(runnable: Runnable) = runnable.run()
}
