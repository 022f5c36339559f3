/*
 * A read-only list of values that decodes each long slot of list through encoding, reading heap
 * for values stored there.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.memoryMappedFiles.ImmutableListLong

class ImmutableListAny(
    private val list: ImmutableListLong,
    private val heap: IMutableHeapByteContainer,
    private val encoding: Encoding
) : IImmutableList<Any?> {
    override val count: Long
        get() = list.count

    override fun get(index: Long): Any? = encoding.decode(list[index], heap)
}
