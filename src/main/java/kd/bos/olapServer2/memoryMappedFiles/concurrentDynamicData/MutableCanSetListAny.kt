/*
 * Every read decodes a long slot of list, and every write encodes into one first. A heap-stored
 * value allots a new heap region on each set or add. flush stores only the list's count.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong

/**
 * A value per row: the long slot in list, larger values in heap.
 */
class MutableCanSetListAny(
    private val list: MutableCanSetListLong,
    private val heap: IMutableHeapByteContainer,
    private val encoding: Encoding
) : IMutableCanSetList<Any?>, Flushable {
    override val count: Long
        get() = list.count

    override fun get(index: Long): Any? = encoding.decode(list[index], heap)

    override fun set(index: Long, value: Any?) {
        // Encoding happens before the slot write, so the slot changes only after any heap bytes
        // are in place.
        list[index] = encoding.encode(value, heap)
    }

    override fun add(value: Any?): Long = list.add(encoding.encode(value, heap))

    override fun flush() {
        list.flush()
    }
}
