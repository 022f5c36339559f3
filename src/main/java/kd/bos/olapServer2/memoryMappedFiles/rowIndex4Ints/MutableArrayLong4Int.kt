/*
 * Stores a long-typed array as 4-byte ints in the buffer of `res`, with element i at byte offset
 * i*4. The element count lives in `_length` and reaches `metadata` only on `flush`, which also
 * bumps the version, and only after a `set`, successful `compareAndSet`, growing `resize` or
 * `fill`. Values outside the int range are rejected, not truncated.
 */
package kd.bos.olapServer2.memoryMappedFiles.rowIndex4Ints

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableParallelArrayLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.IArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res

class MutableArrayLong4Int(private val metadata: IArrayMetadata, private val res: IDynamicByteBufferResource) : IMutableArrayLong,
    IMutableParallelArrayLong, Flushable {
    private var entriesBuffer: IByteBuffer
    /**
     * Can run ahead of `metadata.length` between a growing `resize` and the next `flush`.
     */
    private var _length: Long
    private var _dirty: Boolean

    init {
        this.entriesBuffer = res.contentBuffer
        this._length = metadata.length
        this._dirty = false
    }

    override fun get(index: Long): Long {
        return this.entriesBuffer.getInt(index shl 2).toLong()
    }

    override operator fun set(index: Long, value: Long) {
        DebugContext.rangeCheckAlways(index, _length)
        // Each slot holds 4 bytes, so a value such as 2^31 fails here rather than wrapping.
        require(value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())
        this.entriesBuffer.putInt(index shl 2, value.toInt())
        this._dirty = true
    }

    override fun getVolatile(index: Long): Long {
        DebugContext.rangeCheck(index, _length)
        return this.entriesBuffer.getIntVolatile(index shl 2).toLong()
    }

    override fun compareAndSet(index: Long, expect: Long, value: Long): Boolean {
        DebugContext.rangeCheck(index, _length)
        require(value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())

        val expectInt = expect.toInt()
        val valueInt = value.toInt()

        val result = this.entriesBuffer.compareAndSet(index shl 2, expectInt, valueInt)
        // Only a successful swap changes data, so only then is a flush needed.
        if (result) {
            this._dirty = true
        }
        return result
    }

    override val length: Long
        get() = this._length

    private fun getResizeStrategy(): ResizeStrategy {
        return InfiniteResizeStrategy
    }

    override fun resize(newSize: Long) {
        // The int view caps at Int.MAX_VALUE elements; larger sizes must go through a long-element
        // view.
        require(newSize in 0L..Int.MAX_VALUE.toLong())

        // Only growth acts: resizing length 10 to 4 leaves the length at 10 and the bytes
        // untouched.
        if (newSize > this._length) {
            // Bytes needed are newSize*4, e.g. 1000 elements ask for 4000 bytes; the strategy may
            // return more, and a negative result means the size can't be served.
            val newBytesSize = this.getResizeStrategy().getNextCapacity(0, newSize shl 2)
            if (newBytesSize < 0)
                throw Res.getNotSupportedException(Res.CommonException_11, newSize shl 2)

            if (this.entriesBuffer.capacity < newBytesSize) {
                // `res.resize` can hand back a new buffer, so the field is replaced with it.
                this.entriesBuffer = this.res.resize(newBytesSize)
            }

            this._length = newSize
            this._dirty = true
        }
    }

    override fun fill(value: Long) {
        require(value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())

        if (value == 0L)
            this.entriesBuffer.clearData()
        else if (value == -1L)
            // Setting every byte to 0xff makes each 4-byte int read back as -1 in two's
            // complement, without a per-element loop.
            this.entriesBuffer.fill(0L, this._length shl 2, 0xff.toByte())
        else {
            val buffer = this.entriesBuffer
            for (i in 0 until this._length) {
                buffer.putInt(i shl 2, value.toInt())
            }
        }
        this._dirty = true
    }

    override fun flush() {
        // No change since the last flush means metadata and version stay as they are.
        if (this._dirty) {
            this.metadata.length = this._length
            this.metadata.version = metadata.version + 1L
            this._dirty = false
        }
    }
}
