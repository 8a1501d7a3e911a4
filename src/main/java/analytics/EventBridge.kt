/*
 * Wraps a method channel, which may be null, for sending events.
 */
package analytics

import channels.MethodChannel

class EventBridge(@JvmField val dispatcher: MethodChannel?)
