/*
 * Each access adds start to the position and forwards the call to parent. Chunk straddling,
 * alignment and bounds are therefore handled by parent at the shifted position.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * The bytes start until start + capacity of parent, addressed from 0.
 */
internal class SliceByteBuffer(private val parent: IByteBuffer, private val start: Long, override val capacity: Long) : IByteBuffer {
    /**
     * For example, with start 100, getByte(5) reads byte 105 of parent.
     */
    override fun getByte(position: Long): Byte = parent.getByte(start + position)

    override fun putByte(position: Long, value: Byte) = parent.putByte(start + position, value)

    override fun getShort(position: Long): Short = parent.getShort(start + position)

    override fun putShort(position: Long, value: Short) = parent.putShort(start + position, value)

    override fun getInt(position: Long): Int = parent.getInt(start + position)

    override fun putInt(position: Long, value: Int) = parent.putInt(start + position, value)

    /**
     * Alignment is judged at start + position in parent. With start 4, getLongVolatile(0) reads a
     * long at parent position 4, which is not aligned to 8.
     */
    override fun getIntVolatile(position: Long): Int = parent.getIntVolatile(start + position)

    override fun compareAndSet(position: Long, expect: Int, value: Int): Boolean = parent.compareAndSet(start + position, expect, value)

    override fun getLong(position: Long): Long = parent.getLong(start + position)

    override fun putLong(position: Long, value: Long) = parent.putLong(start + position, value)

    override fun getLongVolatile(position: Long): Long = parent.getLongVolatile(start + position)

    override fun compareAndSet(position: Long, expect: Long, value: Long): Boolean = parent.compareAndSet(start + position, expect, value)

    /**
     * Array copies are forwarded whole, so parent splits them wherever its own chunks end.
     */
    override fun getByteArray(position: Long, dst: ByteArray, dstOffset: Int, length: Int) =
        parent.getByteArray(start + position, dst, dstOffset, length)

    override fun putByteArray(position: Long, src: ByteArray, srcOffset: Int, length: Int) =
        parent.putByteArray(start + position, src, srcOffset, length)

    override fun getIntArray(position: Long, dst: IntArray, dstOffset: Int, count: Int) =
        parent.getIntArray(start + position, dst, dstOffset, count)

    override fun putIntArray(position: Long, src: IntArray, srcOffset: Int, count: Int) =
        parent.putIntArray(start + position, src, srcOffset, count)

    /**
     * Zeros only this slice's range in parent, not all of parent.
     */
    override fun clearData() = parent.fill(start, start + capacity, 0)

    /**
     * The parameter start hides the field, so this.start is the slice offset. For example, with
     * slice start 100, fill(2, 5, v) sets parent bytes 102 until 105.
     */
    override fun fill(start: Long, end: Long, value: Byte) = parent.fill(this.start + start, this.start + end, value)
}
