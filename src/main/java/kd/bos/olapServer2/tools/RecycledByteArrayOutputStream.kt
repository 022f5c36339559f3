/*
 * Lets a caller serialize straight into the backing array of a heap ByteBuffer it already owns.
 * writeTo runs the action on a stream over that array and wraps the bytes written in a new buffer.
 */
package kd.bos.olapServer2.tools

import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * 在给定缓冲区的数组上写入（不够时扩容），避免每次分配新数组。
 */
class RecycledByteArrayOutputStream private constructor(private var _array: ByteArray) : OutputStream() {
    private var _count = 0

    private fun ensureCapacity(size: Int) {
        if (size > _array.size) {
            // Grows to at least double the size. With a 16-byte array and a 20-byte first write,
            // the array becomes 32 bytes, and from then on it is no longer the given buffer's
            // array.
            _array = _array.copyOf(maxOf(size, _array.size shl 1))
        }
    }

    override fun write(b: Int) {
        ensureCapacity(_count + 1)
        _array[_count++] = b.toByte()
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        ensureCapacity(_count + len)
        System.arraycopy(b, off, _array, _count, len)
        _count += len
    }

    companion object {
        /**
         * 返回可写的堆缓冲区：position 为 0，limit 为写入的字节数。
         */
        fun writeTo(buffer: ByteBuffer, action: (RecycledByteArrayOutputStream) -> Unit): ByteBuffer {
            // A direct buffer or one with an array offset cannot be written in place, so a fresh
            // array of the buffer's capacity is used instead.
            val array = if (buffer.hasArray() && buffer.arrayOffset() == 0) buffer.array() else ByteArray(buffer.capacity())
            val stream = RecycledByteArrayOutputStream(array)
            action(stream)
            // Wraps the stream's current array, which is a new copy once it has grown, so the
            // result may not share memory with the given buffer.
            return ByteBuffer.wrap(stream._array, 0, stream._count)
        }
    }
}
