/*
 * Splits a position into a chunk index, the bits from 30 up, and an offset, the low 30 bits. A
 * value that fits in one chunk is read directly with the chunk's own little-endian accessors.
 * Volatile, compare-and-set and array calls go through the same split.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.lang.invoke.MethodHandles
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Joins little-endian buffers of ChunkSize bytes each (the last may be shorter) into one IByteBuffer.
 * A value that straddles two chunks is read and written byte by byte.
 */
internal class ChunkedByteBuffer(private val chunks: Array<ByteBuffer>, override val capacity: Long) : IByteBuffer {

    /**
     * For example, position 0x40000010 gives chunk 1 and offset 16.
     */
    private fun chunk(position: Long): ByteBuffer = chunks[(position ushr ChunkBits).toInt()]

    private fun offset(position: Long): Int = (position and ChunkMask).toInt()

    /**
     * A long at offset ChunkSize - 4 fails this test, because 4 of its 8 bytes lie in the next
     * chunk.
     */
    private fun inOneChunk(position: Long, size: Int): Boolean = (position and ChunkMask) + size <= ChunkSize

    private fun readSlow(position: Long, size: Int): Long {
        var result = 0L
        for (i in 0 until size) {
            // Byte i lands in bits 8i to 8i+7, so the lowest byte comes first, matching
            // little-endian. The 0xFF mask stops a negative byte from setting the high bits by
            // sign extension.
            result = result or ((getByte(position + i).toLong() and 0xFF) shl (i shl 3))
        }
        return result
    }

    private fun writeSlow(position: Long, size: Int, value: Long) {
        for (i in 0 until size) {
            // Writes the lowest byte first, in the same order that readSlow reads.
            putByte(position + i, (value ushr (i shl 3)).toByte())
        }
    }

    override fun getByte(position: Long): Byte = chunk(position).get(offset(position))

    override fun putByte(position: Long, value: Byte) {
        chunk(position).put(offset(position), value)
    }

    override fun getShort(position: Long): Short =
        if (inOneChunk(position, 2)) chunk(position).getShort(offset(position)) else readSlow(position, 2).toShort()

    override fun putShort(position: Long, value: Short) {
        if (inOneChunk(position, 2)) chunk(position).putShort(offset(position), value) else writeSlow(position, 2, value.toLong())
    }

    override fun getInt(position: Long): Int =
        if (inOneChunk(position, 4)) chunk(position).getInt(offset(position)) else readSlow(position, 4).toInt()

    override fun putInt(position: Long, value: Int) {
        if (inOneChunk(position, 4)) chunk(position).putInt(offset(position), value) else writeSlow(position, 4, value.toLong())
    }

    /**
     * This has no straddle path. An aligned int or long never crosses a chunk, because ChunkSize
     * is a multiple of 8. The view handles below throw IllegalStateException for misaligned
     * volatile or compare-and-set access.
     */
    override fun getIntVolatile(position: Long): Int = IntHandle.getVolatile(chunk(position), offset(position)) as Int

    override fun compareAndSet(position: Long, expect: Int, value: Int): Boolean =
        IntHandle.compareAndSet(chunk(position), offset(position), expect, value)

    override fun getLong(position: Long): Long =
        if (inOneChunk(position, 8)) chunk(position).getLong(offset(position)) else readSlow(position, 8)

    override fun putLong(position: Long, value: Long) {
        if (inOneChunk(position, 8)) chunk(position).putLong(offset(position), value) else writeSlow(position, 8, value)
    }

    override fun getLongVolatile(position: Long): Long = LongHandle.getVolatile(chunk(position), offset(position)) as Long

    override fun compareAndSet(position: Long, expect: Long, value: Long): Boolean =
        LongHandle.compareAndSet(chunk(position), offset(position), expect, value)

    override fun getByteArray(position: Long, dst: ByteArray, dstOffset: Int, length: Int) {
        var pos = position
        var done = 0
        while (done < length) {
            // Each copy stops at the end of the current chunk. For example, offset ChunkSize - 10
            // with length 30 copies 10 bytes, then 20 from the next chunk.
            val n = minOf(length - done, ChunkSize - offset(pos))
            chunk(pos).get(offset(pos), dst, dstOffset + done, n)
            done += n
            pos += n
        }
    }

    override fun putByteArray(position: Long, src: ByteArray, srcOffset: Int, length: Int) {
        var pos = position
        var done = 0
        while (done < length) {
            val n = minOf(length - done, ChunkSize - offset(pos))
            chunk(pos).put(offset(pos), src, srcOffset + done, n)
            done += n
            pos += n
        }
    }

    /**
     * Goes int by int through getInt, so an int that straddles two chunks still takes the slow
     * path.
     */
    override fun getIntArray(position: Long, dst: IntArray, dstOffset: Int, count: Int) {
        var pos = position
        for (i in dstOffset until dstOffset + count) {
            dst[i] = getInt(pos)
            pos += 4
        }
    }

    override fun putIntArray(position: Long, src: IntArray, srcOffset: Int, count: Int) {
        var pos = position
        for (i in srcOffset until srcOffset + count) {
            putInt(pos, src[i])
            pos += 4
        }
    }

    override fun clearData() {
        fill(0L, capacity, 0)
    }

    /**
     * The pattern is at most 64 KiB and no larger than the range, so a small fill allocates
     * little. An empty or reversed range gives a zero-length pattern, and the loop does not run.
     */
    override fun fill(start: Long, end: Long, value: Byte) {
        val pattern = ByteArray(minOf(FillBlockSize.toLong(), maxOf(end - start, 0L)).toInt())
        pattern.fill(value)
        var pos = start
        while (pos < end) {
            val n = minOf(end - pos, pattern.size.toLong()).toInt()
            putByteArray(pos, pattern, 0, n)
            pos += n
        }
    }

    companion object {
        /**
         * ChunkSize is 2^30 bytes (1 GiB). FileByteBufferResource maps content in pieces of this
         * size, and MutableBigFullSegmentContainer caps each file at it.
         */
        const val ChunkBits = 30
        const val ChunkSize = 1 shl ChunkBits
        private const val ChunkMask = ChunkSize - 1L
        private const val FillBlockSize = 1 shl 16

        /**
         * These handles view a ByteBuffer as a little-endian long or int array indexed by byte
         * offset. They back the volatile and compare-and-set calls.
         */
        private val LongHandle = MethodHandles.byteBufferViewVarHandle(LongArray::class.java, ByteOrder.LITTLE_ENDIAN)
        private val IntHandle = MethodHandles.byteBufferViewVarHandle(IntArray::class.java, ByteOrder.LITTLE_ENDIAN)
    }
}
