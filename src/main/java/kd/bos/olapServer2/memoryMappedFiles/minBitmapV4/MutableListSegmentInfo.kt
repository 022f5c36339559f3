/*
 * Keeps one long data offset per bitmap segment, growing as segments are set. The count lives in
 * memory and reaches metadata only on flush. Unlisted segments read as 0.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.io.Flushable

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Per 65536-row segment of a bitmap, the offset of its data (0 when the segment is all zero).
 */
class MutableListSegmentInfo(private val metadata: IListMetadata, private val res: IDynamicByteBufferResource) : Flushable {
    private var buffer: IByteBuffer = res.contentBuffer
    private var _count = metadata.count

    val count: Long
        get() = _count

    operator fun get(segmentIndex: Long): Long = if (segmentIndex < _count) buffer.getLong(segmentIndex shl 3) else 0L

    operator fun set(segmentIndex: Long, offset: Long) {
        if (segmentIndex >= _count) {
            val size = (segmentIndex + 1) shl 3
            if (buffer.capacity < size) buffer = res.resize(size)
            // Zeroes the slots between the old count and the new one, so skipped segments read as
            // empty; e.g. count 2 and set(5) clear bytes 16 until 48 and make count 6.
            buffer.fill(_count shl 3, size, 0)
            _count = segmentIndex + 1
        }
        buffer.putLong(segmentIndex shl 3, offset)
    }

    override fun flush() {
        // Until this runs, metadata still holds the count from construction or from the last
        // flush.
        metadata.count = _count
    }
}
