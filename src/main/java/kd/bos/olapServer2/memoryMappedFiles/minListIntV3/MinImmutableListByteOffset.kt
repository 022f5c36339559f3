/*
 * Reads a list of longs stored 8 bytes apart in one resource, with the count taken from metadata
 * at construction.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * A long per item at byte 8 * index, for example the segment offsets of a run-length list.
 */
open class MinImmutableListByteOffset(protected val metadata: IListMetadata, res: IDynamicByteBufferResource)
    : IImmutableListLong {
    /**
     * buffer and _count are protected vars so that MinMutableListByteOffset can replace the buffer
     * after a resize and advance the count.
     */
    protected var buffer: IByteBuffer = res.contentBuffer
    protected var _count: Long = metadata.count

    override val count: Long
        get() = _count

    override fun get(index: Long): Long {
        // An index at or past _count is rejected before the read.
        DebugContext.rangeCheck(index, _count)
        return buffer.getLong(index shl 3)
    }
}
