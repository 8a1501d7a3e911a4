// Stand-in for the transport runtime's obfuscated store-event runnable (com.google.firebase.firestore.h0_2):
// kind 3 stores the event for its target in the scheduler.
package com.google.firebase.firestore

import scheduling.EventScheduler
import transport.TransportEvent
import transport.TransportTarget

class h0_2(
    private val scheduler: EventScheduler,
    private val target: TransportTarget,
    private val event: TransportEvent,
    val kind: Int
) : Runnable {
    override fun run() {
        scheduler.events.add(target to event)
    }
}
