/*
 * Keeps a growable int array in a buffer from a dynamic resource, with its length and version held
 * in separate metadata. set and resize write only the buffer and a dirty flag. flush then stores
 * the new length and raises the version once, so the metadata lags the contents until flush runs.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayInt
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.tools.Res

/**
 * Represents the mutable array of int based on memory mapped file; element i is at byte 4i.
 */
class MutableArrayInt(
    private val metadata: IArrayMetadata,
    private val res: IDynamicByteBufferResource
) : IMutableArrayInt, Flushable {
    private var entriesBuffer: IByteBuffer = res.contentBuffer
    private var _length: Long = metadata.length
    private var _dirty = false

    override fun get(index: Long): Int {
        return entriesBuffer.getInt(index shl 2)
    }

    override fun set(index: Long, value: Int) {
        DebugContext.rangeCheck(index, _length)
        entriesBuffer.putInt(index shl 2, value)
        _dirty = true
    }

    override val length: Long
        get() = _length

    override fun resize(newSize: Long) {
        // Keeps newSize shl 2 below Long.MAX_VALUE, so the byte size cannot overflow.
        DebugContext.rangeCheck(newSize, Long.MAX_VALUE shr 2)
        // An equal or smaller size does nothing, so the length never shrinks.
        if (newSize > _length) {
            val newBytesSize = InfiniteResizeStrategy.getNextCapacity(0, newSize shl 2)
            if (newBytesSize < 0) throw Res.getNotSupportedException(Res.CommonException_11, newSize shl 2)
            // The buffer is resized only when its capacity is too small. The resource may return a
            // different buffer, so the field is replaced.
            if (this.entriesBuffer.capacity < newBytesSize)
                this.entriesBuffer = res.resize(newBytesSize)
            this._length = newSize
            _dirty = true
        }
    }

    override fun flush() {
        if (_dirty) {
            metadata.length = _length
            // The version rises by one per flush that had changes, however many writes came
            // before.
            metadata.version++
            _dirty = false
        }
    }
}
