/*
 * Decodes fixed-width row values from one segment's byte buffer, with each row stored in 1, 2, 3
 * or 4 bytes as set by byteSize, starting `offset` bytes into the buffer. switchSegment points the
 * reader at a segment; before that, reads go to EmptyByteBuffer. get reads one row. batchGet fills
 * an IntArray for an inclusive row range; for 1- and 2-byte widths it bulk-reads ints and unpacks
 * them in place. The 3-byte form is assembled low byte first, and the 1- and 2-byte unpacking also
 * treats the low bits of each bulk-read int as the earlier row.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * `offset` is the byte position of row 0 in the buffer: the default 1 skips the first byte, and
 * MinSegmentDKByteV2 passes 5.
 */
internal class MinSegmentDKByte(private val byteSize: ByteSizeTypes, private val offset: Long = 1) : AbstractMinSegment() {
    /**
     * Buffer of the current segment, replaced by switchSegment; all row positions are computed
     * relative to it.
     */
    private var buffer: IByteBuffer = EmptyByteBuffer

    // 预分配byte缓存, 多个地方都使用同一个byte数组, 同时在非单线程处理中，可能会产生隐藏的线程安全问题
    private val _bytes = ByteArray(3)

    /**
     * A row's position is segmentRowIndex times the width, plus offset; for example, with Byte2
     * and offset 1, row 3 is read as a short at byte 7. Byte4 returns the stored int unchanged.
     */
    override fun get(segmentRowIndex: Int): Int {
        return when (byteSize) {
            ByteSizeTypes.Byte1 -> buffer.getByte(segmentRowIndex + offset).toIntNoNegative()
            ByteSizeTypes.Byte2 -> buffer.getShort((segmentRowIndex shl 1) + offset).toIntNoNegative()
            ByteSizeTypes.Byte3 -> get3(segmentRowIndex)
            ByteSizeTypes.Byte4 -> buffer.getInt((segmentRowIndex shl 2) + offset)
        }
    }


    /**
     * Copies the three bytes into the shared _bytes scratch array instead of allocating, then
     * assembles them.
     */
    private fun get3(segmentRowIndex: Int): Int {
        val position = segmentRowIndex * 3 + offset
        val bytes = _bytes
        buffer.getByteArray(position, bytes, 0, 3)
        return byte3ToInt(bytes)
    }

    /**
     * Little-endian 24-bit assembly: bytes 0x01, 0x02, 0x03 give 0x030201. Each byte is masked
     * with 255 first so sign extension cannot set high bits, which keeps the result in
     * 0..16777215.
     */
    private fun byte3ToInt(bytes: ByteArray): Int {
        return (bytes[2].toInt() and 255) shl 16 or
                ((bytes[1].toInt() and 255) shl 8) or
                (bytes[0].toInt() and 255)
    }

    /**
     * Only the buffer changes; width and offset stay fixed, so every segment passed here must use
     * this instance's layout.
     */
    override fun switchSegment(newBuffer: IByteBuffer) {
        buffer = newBuffer
    }

    /**
     * endSegmentRowIndex is inclusive, so end - start + 1 values are written into result from
     * destPos on, and result must have room for all of them.
     */
    override fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int) {
        when (byteSize) {
            ByteSizeTypes.Byte1 -> batchGetCore1(buffer, startSegmentRowIndex, endSegmentRowIndex, result, destPos)
            ByteSizeTypes.Byte2 -> batchGetCore2(buffer, startSegmentRowIndex, endSegmentRowIndex, result, destPos)
            ByteSizeTypes.Byte3 -> batchGetCore3(buffer, startSegmentRowIndex, endSegmentRowIndex, result, destPos)
            ByteSizeTypes.Byte4 -> batchGetCore4(buffer, startSegmentRowIndex, endSegmentRowIndex, result, destPos)
        }
    }


    private fun batchGetCore1(buffer: IByteBuffer, startIndex: Int, endIndex: Int, result: IntArray, intArrayOffset: Int) {
        val intArraySize = endIndex - startIndex + 1
        val position = startIndex + offset
        // Each int carries four 1-byte rows; for example, rows 0..9 give len 2 ints covering 8
        // rows, plus a remainder of 2 rows.
        val len = intArraySize shr 2
        buffer.getIntArray(position, result, intArrayOffset, len)
        //将int拆解为4个byte
        for (i in len - 1 downTo 0) {
            val resultIndex = (i shl 2) + intArrayOffset
            val item = result[i + intArrayOffset]
            // The lowest byte becomes the earlier row, so the bulk int read must deliver the bytes
            // low byte first.
            result[resultIndex] = item and 255
            result[resultIndex + 1] = (item ushr 8) and 255
            result[resultIndex + 2] = (item ushr 16) and 255
            result[resultIndex + 3] = (item ushr 24) and 255
        }

        //补上不足4的部分
        val remainder = intArraySize and 3
        if (remainder != 0) {
            // The tail rows start right after the 4 * len bytes covered by the ints.
            batchGetByDK1ByteMore(buffer, position, result, intArrayOffset, len, remainder)
        }

    }

    private fun batchGetByDK1ByteMore(buffer: IByteBuffer, position: Long, result: IntArray, intArrayOffset: Int, len: Int, remainder: Int) {
        //有不足4的余数, 逐个byte补上
        val byteStart = len shl 2
        when (remainder) {
            1 -> result[byteStart + intArrayOffset] = buffer.getByte(position + byteStart).toInt() and 255
            2 -> {
                result[byteStart + intArrayOffset] = buffer.getByte(position + byteStart).toInt() and 255
                result[byteStart + intArrayOffset + 1] = buffer.getByte(position + byteStart + 1).toInt() and 255
            }

            3 -> {
                result[byteStart + intArrayOffset] = buffer.getByte(position + byteStart).toInt() and 255
                result[byteStart + intArrayOffset + 1] = buffer.getByte(position + byteStart + 1).toInt() and 255
                result[byteStart + intArrayOffset + 2] = buffer.getByte(position + byteStart + 2).toInt() and 255
            }
        }
    }

    private fun batchGetCore2(buffer: IByteBuffer, startIndex: Int, endIndex: Int, result: IntArray, intArrayOffset: Int) {
        val intArraySize = endIndex - startIndex + 1
        val position = (startIndex shl 1) + offset
        // Each int carries two 2-byte rows; for example, rows 3..7 with offset 1 give position 7,
        // len 2 ints for rows 3..6, and row 7 read alone as a short at 7 + 8 = 15.
        val len = intArraySize shr 1
        buffer.getIntArray(position, result, intArrayOffset, len)
        //将int拆解为2个short
        var i = len + intArrayOffset - 1
        if (i >= intArrayOffset) {
            do {
                // The high half is the later row and the low half the earlier one.
                result[i * 2 - intArrayOffset + 1] = result[i] ushr 16 and 65535
                result[i * 2 - intArrayOffset] = result[i] and 65535
            } while (i-- != intArrayOffset)
        }
        //补上不足2的部分
        if (intArraySize % 2 > 0) {
            //有不足2的余数, 补上最后一个short
            result[2 * len + intArrayOffset] = buffer.getShort(position + (len shl 2)).toIntNoNegative()
        }
    }


    private fun batchGetCore3(buffer: IByteBuffer, startIndex: Int, endIndex: Int, result: IntArray, intArrayOffset: Int) {
        val intArraySize = endIndex - startIndex + 1
        val elementCount = intArraySize
        // Allocates a fresh array of 3 bytes per row on each call, rather than using _bytes, and
        // reads the whole range with one getByteArray.
        val bytes = ByteArray(3 * elementCount) // 初始化字节数组大小为元素个数的三倍

        // Computed as a Long so that startIndex * 3 cannot overflow Int.
        val bytesBase = startIndex.toLong() * 3 + offset
        buffer.getByteArray(bytesBase, bytes, 0, 3 * elementCount)
        var index = 0
        for (i in 0 until elementCount) {
            result[i + intArrayOffset] = (bytes[index + 2].toInt() and 0xFF shl 16) or
                    ((bytes[index + 1].toInt() and 0xFF) shl 8) or
                    (bytes[index].toInt() and 0xFF)
            index += 3
        }
    }

    private fun batchGetCore4(buffer: IByteBuffer, startIndex: Int, endIndex: Int, result: IntArray, intArrayOffset: Int) {
        val intArraySize = endIndex - startIndex + 1
        // Four-byte rows map one-to-one onto ints, so no unpacking is needed.
        val position = (startIndex shl 2) + offset
        buffer.getIntArray(position, result, intArrayOffset, intArraySize)
    }
}
