/*
 * Append-only list of non-negative longs kept as 6-byte entries in a byte buffer that grows on
 * demand. Reading is left to MinImmutableListLargeByteOffset; this class adds add and flush.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.memoryMappedFiles.IValidListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MinMutableListLargeByteOffset(metadata: IValidListMetadata, private val res: IDynamicByteBufferResource) : MinImmutableListLargeByteOffset(metadata, res), IMutableListLong, Flushable {
    /**
     * @return index of added item
     */
    override fun add(value: Long): Long {
        // The mask covers bits 48 to 62, and value >= 0 clears bit 63, so only values that fit in
        // 6 bytes pass.
        require(value >= 0L && value and 0x7FFF000000000000L == 0L)

        val index = this.validCount
        // putLong writes 8 bytes at index * 6, so 2 spare bytes are needed. Example: index 10
        // writes bytes 60 to 67, which needs capacity 68, that is 11 * 6 + 2.
        if (this.buffer.capacity < (index + 1) * 6 + 2) {
            //not enough capacity for mapped file, need resize
            this.buffer = res.resize((index + 1) * 6 + 2)
        }
        this.buffer.putLong(index * 6, value)
        this.validCount = this.validCount + 1
        // The returned position is offset by start, not the raw slot number.
        return this.start + index
    }

    override fun flush() {
        // Entries appended since the last flush are not counted in the metadata until this runs.
        this.metadata.validCount = this.validCount
    }
}
