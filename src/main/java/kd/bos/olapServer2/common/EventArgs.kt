/*
 * Base event argument type, with a shared Default instance for events that carry no data.
 */
package kd.bos.olapServer2.common

open class EventArgs {
    companion object {
        @JvmField
        val Default = EventArgs()
    }
}
