/*
 * Value types for a backend name and an event with metadata.
 */
package transport

data class TransportTarget(val backendName: String)

data class TransportEvent(val payload: Any?, val metadata: Map<String, String>)
