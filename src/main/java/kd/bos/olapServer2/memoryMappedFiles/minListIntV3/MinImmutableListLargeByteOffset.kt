/*
 * Reads a list whose stored entries begin at index start. Each entry is a 6-byte offset, and count
 * is start plus the stored validCount.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.IValidListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Offsets below 2^48 in 6-byte little-endian entries; index i (from start) is at byte 6 * (i - start).
 */
open class MinImmutableListLargeByteOffset(protected val metadata: IValidListMetadata, res: IDynamicByteBufferResource)
    : IImmutableListLong {
    protected var buffer: IByteBuffer = res.contentBuffer
    protected var validCount: Long = metadata.validCount
    /**
     * Indices below start have no entry; they fail the range check, since index - start is
     * negative.
     */
    protected val start: Long = metadata.start

    override val count: Long
        get() = start + validCount

    override fun get(index: Long): Long {
        DebugContext.rangeCheck(index - start, validCount)
        // Reads 8 bytes and keeps the low 48; e.g. index start + 2 reads from byte 12.
        return buffer.getLong((index - start) * 6) and 0xFFFF_FFFF_FFFFL
    }
}
