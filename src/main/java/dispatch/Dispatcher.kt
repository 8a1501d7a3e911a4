package dispatch

import effects.OutputSurface
import java.util.function.Consumer

class Dispatcher {
    val outputs = HashMap<Any?, OutputSurface>()

    /** Records [surface] as the output of the entry's key and hands it to the consumer waiting for it. */
    fun deliver(surface: OutputSurface, entry: Map.Entry<*, *>) {
        synchronized(outputs) { outputs[entry.key] = surface }
        @Suppress("UNCHECKED_CAST")
        (entry.value as Consumer<OutputSurface>).accept(surface)
    }
}
