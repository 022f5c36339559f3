/*
 * Stores a growable array of longs in a byte buffer from a dynamic resource, eight bytes per
 * entry, so entry i sits at byte offset i shl 3 (entry 5 at byte 40). Writes, successful
 * compare-and-set, growth and fill mark the array dirty. Flush then copies the in-memory length
 * into the metadata and bumps its version, so a resize is recorded there only after a flush.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableParallelArrayLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res

/**
 * Represents the mutable array of long based on memory mapped file.
 */
class MutableArrayLong(
    private val metadata: IArrayMetadata
        , private val res: IDynamicByteBufferResource
) : IMutableArrayLong, IMutableParallelArrayLong, Flushable {
    /**
     * Replaced by the buffer that res.resize returns when growth needs more capacity; every read
     * and write goes through this field.
     */
    private var entriesBuffer: IByteBuffer = res.contentBuffer
    /**
     * Logical entry count, starting from the metadata's length; it can be smaller than the buffer
     * capacity divided by eight.
     */
    private var _length: Long = metadata.length
    private var _dirty = false

    override fun get(index: Long): Long {
        return entriesBuffer.getLong(index shl 3)
    }

    override fun set(index: Long, value: Long) {
        DebugContext.rangeCheck(index, _length)
        entriesBuffer.putLong(index shl 3, value)
        _dirty = true
    }

    override fun getVolatile(index: Long): Long {
        DebugContext.rangeCheck(index, _length)
        return entriesBuffer.getLongVolatile(index shl 3)
    }

    override fun compareAndSet(index: Long, expect: Long, value: Long): Boolean {
        DebugContext.rangeCheck(index, _length)
        val result = entriesBuffer.compareAndSet(index shl 3, expect, value)
        if (result) _dirty = true
        return result
    }

    override val length: Long
        get() = _length

    private fun getResizeStrategy(): ResizeStrategy = InfiniteResizeStrategy

    override fun resize(newSize: Long) {
        // The size in bytes (newSize * 8) must still fit into a Long.
        DebugContext.rangeCheck(newSize, Long.MAX_VALUE shr 3)
        // Only growth is handled; a newSize equal to or below the current length leaves everything
        // unchanged.
        if (newSize > _length) {
            val newBytesSize = getResizeStrategy().getNextCapacity(0, newSize shl 3)
            if (newBytesSize < 0) throw Res.getNotSupportedException(Res.CommonException_11, newSize shl 3)
            // The buffer is reallocated only when its capacity is too small, but the logical
            // length is updated either way.
            if (this.entriesBuffer.capacity < newBytesSize)
                this.entriesBuffer = res.resize(newBytesSize)
            this._length = newSize
            _dirty = true
        }
    }

    override fun fill(value: Long) {
        when (value) {
            // Zero uses the buffer's own clear, -1 is written as 0xFF bytes over length*8 bytes,
            // which read back as -1 for every long, and any other value is written entry by entry.
            0L -> this.entriesBuffer.clearData()
            -1L -> this.entriesBuffer.fill(0, this._length * 8, (-1).toByte())
            else -> this.entriesBuffer.let { buffer ->
                for (i in 0 until _length)
                    buffer.putLong(i shl 3, value)
            }
        }
        _dirty = true
    }

    override fun flush() {
        if (_dirty) {
            // The length is saved and the version bumped only when a set, CAS, resize or fill
            // changed something since the last flush.
            metadata.length = _length
            metadata.version++
            _dirty = false
        }
    }
}
