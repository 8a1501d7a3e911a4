/*
 * Holds the call options and the per-call config; the timeout defaults to 70 seconds.
 */
package callables

import java.util.concurrent.TimeUnit

class CallOptions(val limitedUseAppCheckToken: Boolean)

class CallConfig(val options: CallOptions) {
    var timeout = 70L
    var timeUnit = TimeUnit.SECONDS
}

class CallResult(@JvmField val data: Any?)
