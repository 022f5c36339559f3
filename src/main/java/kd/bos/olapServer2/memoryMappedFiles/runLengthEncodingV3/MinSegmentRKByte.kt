/*
 * Reads a run-length segment whose entries are interleaved after one leading byte; each entry is a
 * 2-byte index followed by a 1- to 4-byte value, with the width fixed by byteSize. switchSegment
 * hands the buffer to MinSegmentRK and derives the entry count from the capacity. readIndex and
 * readValue then fetch the index and value of entry arrayIndex. The entry stride is 2 +
 * elementByteSize in the count and index reads but hard-coded as 3, 4, 5 or 6 in readValue, so the
 * two must agree.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class MinSegmentRKByte(private val byteSize: ByteSizeTypes) : MinSegmentRK() {
    private val _bytes = ByteArray(3)

    private fun getElementByteSize(): Int {
        return byteSize.elementByteSize
    }

    /**
     * Entries per 64 bytes, rounded down; for example, if elementByteSize is 2, this gives 64 / 4
     * = 16.
     */
    override fun getCpuL1CacheCount(): Int {
        return 64 / (2 + getElementByteSize())
    }

    override fun switchSegment(newBuffer: IByteBuffer) {
        super.switchSegment(newBuffer)
        // The leading byte is excluded and any partial trailing entry is dropped; for example,
        // capacity 41 with a stride of 4 gives 10 entries.
        setRkArrayCount(((newBuffer.capacity - 1) / (2 + getElementByteSize())).toIntNoNegative())
    }

    override fun readIndex(buffer: IByteBuffer, arrayIndex: Int): Int {
        // One past the last entry returns 0x10000, which lies just beyond the 16-bit range of a
        // stored index, and serves as the end marker.
        if (arrayIndex == getRkArrayCount()) {
            return 0x10000
        }

        // 通道0在字节缓冲区中布置：[count1 index1_byte1 index1_byte2 index2_byte1 index2_byte2 ... index_CountN_byte1 index_CountN_byte2]
        val readPosition = 1L + arrayIndex * (2 + getElementByteSize())
        return buffer.getShort(readPosition).toIntNoNegative()
    }

    override fun readValue(
        buffer: IByteBuffer,
        /*[0, Count)*/
        arrayIndex: Int
    ): Int {
        // Entry arrayIndex starts at 1 + stride * arrayIndex, and its value sits 2 bytes later,
        // hence the + 3; for example, Byte2 entry 2 is read at 1 + 8 + 2 = 11.
        return when (byteSize) {
            ByteSizeTypes.Byte1 -> {
                // 通道1在1字节缓冲区中布置：[count1 index1_byte1 index1_byte2 value1_byte index2_byte1 index2_byte2 value2_byte ... index_CountN_byte1 index_CountN_byte2 value_CountN_byte]
                buffer.getByte(arrayIndex * 3 + 3L).toIntNoNegative()
            }
            ByteSizeTypes.Byte2 -> {
                // 通道2在2字节缓冲区中布置：[count1 index1_byte1 index1_byte2 value1_short index2_byte1 index2_byte2 value2_short ... index_CountN_byte1 index_CountN_byte2 value_CountN_short]
                buffer.getShort((arrayIndex shl 2) + 3L).toIntNoNegative()
            }
            ByteSizeTypes.Byte3 -> {
                // 通道2在3字节缓冲区中布置：[count1 index1_byte1 index1_byte2 value1_byte1 value1_byte2 value1_byte3 ... index_CountN_byte1 index_CountN_byte2 value_CountN_byte1 value_CountN_byte2 value_CountN_byte3]
                readValue3(buffer, arrayIndex)
            }
            // 通道2在4字节缓冲区中布置：[count1 index1_byte1 index1_byte2 value1_int index2_byte1 index2_byte2 value2_int ... index_CountN_byte1 index_CountN_byte2 value_CountN_int]
            ByteSizeTypes.Byte4 -> buffer.getInt(arrayIndex * 6 + 3L)
        }
    }

    private fun readValue3(buffer: IByteBuffer, arrayIndex: Int): Int {
        // Stride 5 here: entry 2's value starts at 10 + 3 = 13.
        val position = arrayIndex * 5 + 3L
        val bytes = _bytes
        buffer.getByteArray(position, bytes, 0, 3)
        return byte3ToInt(bytes)
    }

    private fun byte3ToInt(bytes: ByteArray): Int {
        return (bytes[2].toInt() and 255) shl 16 or
                ((bytes[1].toInt() and 255) shl 8) or
                (bytes[0].toInt() and 255)
    }
}
