package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * A little-endian view over (mapped) memory; every position is a byte offset. Volatile and
 * compare-and-set accesses need positions aligned to the value size.
 */
interface IByteBuffer {
    val capacity: Long

    fun getByte(position: Long): Byte

    fun putByte(position: Long, value: Byte)

    fun getShort(position: Long): Short

    fun putShort(position: Long, value: Short)

    fun getInt(position: Long): Int

    fun putInt(position: Long, value: Int)

    fun getIntVolatile(position: Long): Int

    fun compareAndSet(position: Long, expect: Int, value: Int): Boolean

    fun getLong(position: Long): Long

    fun putLong(position: Long, value: Long)

    fun getLongVolatile(position: Long): Long

    fun compareAndSet(position: Long, expect: Long, value: Long): Boolean

    fun getByteArray(position: Long, dst: ByteArray, dstOffset: Int, length: Int)

    fun putByteArray(position: Long, src: ByteArray, srcOffset: Int, length: Int)

    fun getIntArray(position: Long, dst: IntArray, dstOffset: Int, count: Int)

    fun putIntArray(position: Long, src: IntArray, srcOffset: Int, count: Int)

    /**
     * Sets every byte to 0.
     */
    fun clearData()

    /**
     * Sets bytes start until end to value.
     */
    fun fill(start: Long, end: Long, value: Byte)
}
