package kd.bos.olapServer2.backup

import kd.bos.olapServer2.replication.RedoType

/**
 * The redo changes found for one cell, oldest first. token is the page LSN to continue from when
 * the search stopped at its deadline, null when it reached the end of the redo.
 */
class RedoTraceIterableWrapper(private val items: List<RedoTraceItem>, val token: Long?) : Iterable<RedoTraceIterableWrapper.RedoTraceItem> {
    override fun iterator(): Iterator<RedoTraceItem> = items.iterator()

    /**
     * One change: the page it was logged in, the transaction, and the value before and after.
     */
    class RedoTraceItem(val pageLSN: Long, val timestamp: Long, val tid: Long, val type: RedoType, val oldValue: Any?, val newValue: Any?)
}
