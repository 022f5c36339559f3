/*
 * Gives read-only access to count longs laid out back to back in a buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Reads the long at byte 8 * index of buffer.
 */
class ImmutableListLong(override val count: Long, private val buffer: IByteBuffer) : IImmutableListLong {
    override fun get(index: Long): Long {
        DebugContext.rangeCheck(index, count)
        // Shifting by 3 multiplies by 8, so index 3 reads from byte 24.
        return buffer.getLong(index shl 3)
    }
}
