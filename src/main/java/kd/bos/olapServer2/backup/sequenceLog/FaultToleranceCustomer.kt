package kd.bos.olapServer2.backup.sequenceLog

import java.util.TreeMap

/**
 * Hands data to consumer in id order from nextId on; every item of an id is kept, in the order it came. Data
 * arriving ahead of a missing id waits; once more than size ids wait, the missing ids are given up and the waiting
 * items go on. Another item of the id last handed on goes on at once; ids before it are dropped.
 */
class FaultToleranceCustomer<T>(
    private val size: Int,
    private var nextId: Long,
    private val consumer: (id: Long, data: T) -> Unit
) {
    private val waiting = TreeMap<Long, MutableList<T>>()

    @Synchronized
    fun deal(id: Long, data: T) {
        if (id < nextId - 1) return
        if (id == nextId - 1) return consumer(id, data)
        waiting.getOrPut(id) { ArrayList() }.add(data)
        while (waiting.isNotEmpty() && (waiting.firstKey() == nextId || waiting.size > size)) {
            consumeFirst()
        }
    }

    @Synchronized
    fun flush() {
        while (waiting.isNotEmpty()) consumeFirst()
    }

    private fun consumeFirst() {
        val (id, items) = waiting.pollFirstEntry().let { it.key to it.value }
        items.forEach { consumer(id, it) }
        nextId = id + 1
    }
}
