/*
 * Hands out equal-sized segments from one growable resource and recycles released ones through a
 * free list linked inside the segments themselves. Both allot and release are synchronized and
 * update the 16-byte head: a count of appended segments and the offset of the first free one.
 * allot pops the free list before it appends, so reads through immutableObject should come after
 * allot returns.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.SliceByteBuffer

/**
 * Segments of segmentSize bytes (a multiple of 8) behind a head holding the number of segments
 * ever allotted and the first released segment; a released segment holds the next released one.
 */
class MutableFixedSegmentContainer(private val res: IDynamicByteBufferResource, private val segmentSize: Long)
    : IMutableFixedSegmentContainer {

    override val immutableObject: IImmutableSegmentContainer
        get() = Snapshot(res.contentBuffer, segmentSize)

    /**
     * Grows the resource to at least the 16-byte head on first use, so both head fields can be
     * read.
     */
    private fun headBuffer(): IByteBuffer {
        val buffer = res.contentBuffer
        return if (buffer.capacity < HeadSize) res.resize(HeadSize) else buffer
    }

    @Synchronized
    override fun allot(): Long {
        var buffer = headBuffer()
        val free = buffer.getLong(FreeField)
        // Offset 0 lies inside the head and is never allotted, so 0 marks an empty free list.
        if (free != 0L) {
            buffer.putLong(FreeField, buffer.getLong(free))
            // Zeroing also wipes the link to the next free segment that release wrote into the
            // first 8 bytes.
            buffer.fill(free, free + segmentSize, 0)
            return free
        }
        val count = buffer.getLong(CountField)
        // e.g. with segmentSize 32 the appended segments land at 16, 48 and 80.
        val offset = HeadSize + count * segmentSize
        if (buffer.capacity < offset + segmentSize) buffer = res.resize(offset + segmentSize)
        buffer.putLong(CountField, count + 1)
        return offset
    }

    @Synchronized
    override fun release(offset: Long) {
        val buffer = res.contentBuffer
        // Pushes the segment onto the free list. offset must come from allot and not be released
        // twice, since a second push would make the list point back to itself.
        buffer.putLong(offset, buffer.getLong(FreeField))
        buffer.putLong(FreeField, offset)
    }

    private class Snapshot(private val buffer: IByteBuffer, private val segmentSize: Long) : IImmutableSegmentContainer {
        /**
         * Fixed segments have no record head, so the slice starts at offset itself.
         */
        override fun getBuffer(offset: Long): IByteBuffer = SliceByteBuffer(buffer, offset, segmentSize)
    }

    companion object {
        private const val CountField = 0L
        private const val FreeField = 8L
        private const val HeadSize = 16L
    }
}
