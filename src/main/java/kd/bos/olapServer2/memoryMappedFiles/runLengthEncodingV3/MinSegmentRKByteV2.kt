/*
 * Reads a run-length segment laid out column-wise after one leading byte: all 2-byte indexes come
 * first, then all values of 1 to 4 bytes as set by byteSize. switchSegment passes the buffer to
 * MinSegmentRK and sets the entry count from the capacity. The value block starts after count
 * index slots, so readValue depends on that count being set first. The nested MinSegmentRKByte0V2
 * returns one preset value for every row and uses no buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

//通道0的标识必须是最大值
internal class MinSegmentRKByteV2(private val byteSize: ByteSizeTypes) : MinSegmentRK() {
    private val _bytes = ByteArray(3)


    private fun getElementByteSize(): Int {
        return byteSize.elementByteSize
    }

    override fun getCpuL1CacheCount(): Int {
        // Fixed at 32, the number of 2-byte indexes that fit in 64 bytes, because here the indexes
        // are contiguous rather than interleaved with values.
        return 32
    }

    override fun switchSegment(newBuffer: IByteBuffer) {
        super.switchSegment(newBuffer)
        // Uses the same count formula as the interleaved layout, since each entry still takes 2 +
        // elementByteSize bytes; for example, capacity 51 with 3-byte values gives 10 entries.
        setRkArrayCount(((newBuffer.capacity - 1) / (2 + getElementByteSize())).toIntNoNegative())
    }

    override fun readIndex(buffer: IByteBuffer, arrayIndex: Int): Int {
        // The same 0x10000 end marker as the interleaved reader, returned one past the last entry.
        if (arrayIndex == getRkArrayCount()) {
            return 0x10000
        }

        // 通道0在字节缓冲区中布置：[count index1_byte1 index1_byte2 index2_byte1 index2_byte2 ... indexN_byte1 indexN_byte2]
        val readPosition = 1L + (arrayIndex shl 1)
        return buffer.getShort(readPosition).toIntNoNegative()
    }

    override fun readValue(
        buffer: IByteBuffer,
        /*[0, Count)*/
        arrayIndex: Int
    ): Int {
        // Every width locates the value block at 1 + 2 * getRkArrayCount(), so a wrong count
        // shifts every value read.
        return when (byteSize) {
            ByteSizeTypes.Byte1 -> {
                // 值区在索引区之后：[value1_byte value2_byte ... valueN_byte]
                buffer.getByte(1L + (getRkArrayCount() shl 1) + arrayIndex).toIntNoNegative()
            }
            ByteSizeTypes.Byte2 -> {
                // 值区在索引区之后：[value1_short value2_short ... valueN_short]
                buffer.getShort(1L + (getRkArrayCount() shl 1) + (arrayIndex shl 1)).toIntNoNegative()
            }
            ByteSizeTypes.Byte3 -> {
                // 值区在索引区之后：[value1_byte1 value1_byte2 value1_byte3 ... valueN_byte1 valueN_byte2 valueN_byte3]
                readValue3(buffer, arrayIndex)
            }
            // 值区在索引区之后：[value1_int value2_int ... valueN_int]
            ByteSizeTypes.Byte4 -> buffer.getInt(1L + (getRkArrayCount() shl 1) + (arrayIndex shl 2))
        }
    }

    private fun readValue3(
        buffer: IByteBuffer,/*[0, Count)*/
        arrayIndex: Int
    ): Int {
        // For example, with 10 entries, entry 4 is read at 1 + 20 + 12 = 33.
        val position = 1L + (getRkArrayCount() shl 1) + arrayIndex * 3
        val bytes = _bytes
        buffer.getByteArray(position, bytes, 0, 3)
        return byte3ToInt(bytes)
    }

    private fun byte3ToInt(bytes: ByteArray): Int {
        return (bytes[2].toInt() and 255) shl 16 or
                ((bytes[1].toInt() and 255) shl 8) or
                (bytes[0].toInt() and 255)
    }

    /**
     * Constant segment: every row reads as specialValue, which is -1 until initSpecialValue sets
     * it.
     */
    internal class MinSegmentRKByte0V2 : AbstractMinSegment() {
        private var specialValue = -1

        fun initSpecialValue(value: Int) {
            specialValue = value
        }

        override fun switchSegment(newBuffer: IByteBuffer) {
            // This segment has no buffer layout, so switching to a buffer throws
            // NotSupportedException; its value comes only from initSpecialValue.
            throw NotSupportedException()
        }

        override fun get(segmentRowIndex: Int): Int {
            return specialValue
        }

        override fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int) {
            // The toIndex of fill is exclusive, so this covers the inclusive row range; for
            // example, rows 0..3 fill four slots from destPos.
            result.fill(specialValue, destPos, destPos + endSegmentRowIndex - startSegmentRowIndex + 1)
        }

    }

}
