/*
 * Allots segments of any size from one growable byte resource and hands back offsets that Snapshot
 * turns back into slices. allot is synchronized and keeps the end of the used bytes in the first 8
 * bytes. Offsets therefore start at 8 and only grow.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.SliceByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IMutableHeapByteContainer

/**
 * Appends segments behind an 8-byte head holding the end of the used bytes. Each segment is an
 * 8-byte record head (its size) and its bytes, padded to 8.
 */
class MutableDynamicSegmentContainer(private val res: IDynamicByteBufferResource) : IMutableHeapByteContainer {

    override val immutableObject: IImmutableSegmentContainer
        get() = Snapshot(res.contentBuffer)

    @Synchronized
    override fun allot(size: Int): Long {
        // The size is stored as an int in the record head, so negative sizes are rejected before
        // anything is written.
        require(size >= 0)
        var buffer = res.contentBuffer
        if (buffer.capacity < HeadSize) buffer = res.resize(HeadSize)
        // A fresh resource holds 0 in the end field, so the first segment goes right after the
        // head; e.g. size 5 gives offset 8 and end 8 + 8 + 8 = 24.
        val offset = maxOf(buffer.getLong(EndField), HeadSize)
        val end = offset + RecordHeadSize + ((size + 7L) and 7L.inv())
        if (buffer.capacity < end) buffer = res.resize(end)
        // The size takes the first 4 bytes of the 8-byte record head; Snapshot reads it back with
        // getInt.
        buffer.putInt(offset, size)
        buffer.putLong(EndField, end)
        return offset
    }

    private class Snapshot(private val buffer: IByteBuffer) : IImmutableSegmentContainer {
        /**
         * Skips the record head and limits the slice to the stored size, not the padded length, so
         * the padding bytes are never exposed.
         */
        override fun getBuffer(offset: Long): IByteBuffer =
            SliceByteBuffer(buffer, offset + RecordHeadSize, buffer.getInt(offset).toLong())
    }

    companion object {
        private const val EndField = 0L
        private const val HeadSize = 8L
        private const val RecordHeadSize = 8L
    }
}
