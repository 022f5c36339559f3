/*
 * Appends longs at byte 8 * index, growing the resource as needed. The in-memory count reaches
 * metadata only on flush.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

open class MinMutableListByteOffset(metadata: IListMetadata, private val res: IDynamicByteBufferResource)
    : MinImmutableListByteOffset(metadata, res), IMutableListLong, Flushable {
    /**
     * @return index of added item
     */
    override fun add(value: Long): Long {
        val index = _count
        if (buffer.capacity < (index + 1) shl 3) {
            buffer = res.resize((index + 1) shl 3)
        }
        buffer.putLong(index shl 3, value)
        // The count advances only after the value is written, so get never sees an unwritten slot.
        _count = index + 1
        return index
    }

    override fun flush() {
        metadata.count = _count
    }
}
