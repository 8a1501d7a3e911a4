package encoding

import transport.TransportEvent

class EncodingBackend(val name: String) {
    /** The event with this backend's name added to its metadata. */
    fun decorate(event: TransportEvent) = TransportEvent(event.payload, event.metadata + ("backend" to name))
}
