package kd.bos.olapServer2.backup.sequenceLog

import java.util.TreeMap

/**
 * Hands data to consumer in id order from nextId on. Data arriving ahead of a missing id waits;
 * once more than size items wait, the missing ids are given up and the waiting items go on. Ids
 * already passed are dropped.
 */
class FaultToleranceCustomer<T>(
    private val size: Int,
    private var nextId: Long,
    private val consumer: (id: Long, data: T) -> Unit
) {
    private val waiting = TreeMap<Long, T>()

    @Synchronized
    fun deal(id: Long, data: T) {
        if (id < nextId) return
        waiting[id] = data
        while (waiting.isNotEmpty() && (waiting.firstKey() == nextId || waiting.size > size)) {
            consumeFirst()
        }
    }

    @Synchronized
    fun flush() {
        while (waiting.isNotEmpty()) consumeFirst()
    }

    private fun consumeFirst() {
        val (id, data) = waiting.pollFirstEntry().let { it.key to it.value }
        consumer(id, data)
        nextId = id + 1
    }
}
