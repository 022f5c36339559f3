/*
 * Reads a single int column out of fixed-size rows stored in segments. Each row holds
 * dimensionCount ints, and this list exposes the one at dimensionPosition. get and batchGet find
 * the segment through AbstractSegment and read at rowInSegment * rowSize + dimOffset.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer

class ImmutableStandardListInt(
    segmentIndexes: IImmutableListLong,
    private val containers: IImmutableSegmentContainer,
    dimensionPosition: Int, dimensionCount: Int, override val count: Long) : AbstractSegment(segmentIndexes), IImmutableListInt {
    /**
     * Example: with dimensionCount 3 and dimensionPosition 1, rowSize is 12 and dimOffset is 4, so
     * row 5 of a segment is read at byte 64.
     */
    private val rowSize: Long = 4L * dimensionCount
    private val dimOffset: Int = 4 * dimensionPosition

    override operator fun get(index: Long): Int {
        DebugContext.rangeCheck(index, this.count)
        val buffer = switchSegment(index)
        return buffer.getInt(getSegmentRowIndex(index) * rowSize + dimOffset)
    }

    override fun batchGet(start: Long, end: Long, result: IntArray) {
        DebugContext.rangeCheck(start, this.count)
        DebugContext.rangeCheck(end, this.count)
        // end is inclusive, so end - start + 1 values are written and result must be at least that
        // long.
        require(end - start in 0..(result.size - 1).toLong()) { "error index: start = $start, end = $end, count = ${this.count}" }
        val startSegmentIndex = getSegmentIndex(start)
        val endSegmentIndex = getSegmentIndex(end)
        // The direct loop runs only when start and end fall in the same segment. Ranges that cross
        // a segment boundary go to the inherited batchGet.
        if (startSegmentIndex == endSegmentIndex) {
            val buffer = switchSegment(start)
            // Each step advances by a whole row, so the offset stays on this column.
            var offset = getSegmentRowIndex(start) * rowSize + dimOffset
            for (i in 0..(end - start).toInt()) {
                result[i] = buffer.getInt(offset)
                offset += rowSize
            }
        } else {
            super.batchGet(start, end, result)
        }
    }

    override fun buildSegmentCore(offset: Long): IByteBuffer {
        return containers.getBuffer(offset)
    }
}
