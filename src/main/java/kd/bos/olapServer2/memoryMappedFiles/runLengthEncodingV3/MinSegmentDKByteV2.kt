/*
 * Wraps a MinSegmentDKByte so that stored rows are deltas from a per-segment base. The base is the
 * segment's int at byte 1, and the delegate is built with offset 5 so its rows start right after
 * byte 0 and that int. switchSegment must run before any read because it loads the base. Every
 * returned value is the delegate's value plus the base.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class MinSegmentDKByteV2(private val dkByteDelegate: MinSegmentDKByte) : AbstractMinSegment() {
    private var startValue = 0

    companion object {
        public fun minSegmentDKByte1V2() = MinSegmentDKByteV2(MinSegmentDKByte(ByteSizeTypes.Byte1, 5))

        public fun minSegmentDKByte2V2() = MinSegmentDKByteV2(MinSegmentDKByte(ByteSizeTypes.Byte2, 5))

        public fun minSegmentDKByte3V2() = MinSegmentDKByteV2(MinSegmentDKByte(ByteSizeTypes.Byte3, 5))

        public fun minSegmentDKByte4V2() = MinSegmentDKByteV2(MinSegmentDKByte(ByteSizeTypes.Byte4, 5))

    }

    override fun switchSegment(newBuffer: IByteBuffer) {
        dkByteDelegate.switchSegment(newBuffer)
        startValue = newBuffer.getInt(1)
    }

    override fun get(segmentRowIndex: Int): Int {
        return dkByteDelegate.get(segmentRowIndex) + startValue
    }

    override fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int) {
        dkByteDelegate.batchGet(startSegmentRowIndex, endSegmentRowIndex, result, destPos)

        // Covers the same inclusive count the delegate wrote; for example, rows 2..5 at destPos 10
        // adjust result[10..13].
        for (i in destPos..(destPos + (endSegmentRowIndex - startSegmentRowIndex))) {
            result[i] += startValue
        }
    }

}
