/*
 * Reads a run-length-encoded int list split into segments of 65536 rows, each located through a
 * packed offset in `segmentIndexes`. A lookup finds the segment, loads it into one of a fixed set
 * of reusable decoder objects chosen by the segment's leading type byte, and caches that decoder
 * with its segment number. Consecutive reads in the same segment skip reloading; `batchGet` walks
 * the first, middle and last segments of a range in turn. Reads change the cached fields.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.tools.Res

class ImmutableRunLengthListInt(
    private val segmentIndexes: IImmutableListLong,
    private val containers: IImmutableSegmentContainer,
    override val count: Long
) : IImmutableListInt {
    /**
     * -1 means no segment is loaded yet, so the first read always switches.
     */
    private var _lastSegmentIndex: Long
    private var _lastMinSegment: AbstractMinSegment
    private val _segmentTypes: Array<AbstractMinSegment>

    init {
        this._lastSegmentIndex = -1L
        // Placeholder until the first `switchSegment` replaces it.
        this._lastMinSegment = MinSegmentRKByteV2.MinSegmentRKByte0V2()
        this._segmentTypes = createSegmentTypes()
    }

    override fun get(index: Long): Int {
        DebugContext.rangeCheck(index, count)

        // Row 131075 is segment 2 (131075 >> 16), row 3 (131075 & 0xffff).
        val segmentIndex = index shr 16
        val segmentRowIndex = (index and 0xffff).toIntNoNegative()

        if (this._lastSegmentIndex != segmentIndex)
            this.switchSegment(segmentIndex)

        return this._lastMinSegment.get(segmentRowIndex)
    }

    override fun batchGet(start: Long, end: Long, result: IntArray) {
        DebugContext.rangeCheck(start, this.count)
        DebugContext.rangeCheck(end, this.count)

        // `end` is inclusive, so `result` must hold end - start + 1 values, starting at position
        // 0.
        val lastResultIndex = result.size - 1
        val span = end - start
        require(span in 0..lastResultIndex) { "error index: start = $start, end = $end, count = $count" }

        val startSegmentIndex = start shr 16
        val endSegmentIndex = end shr 16
        val segmentStartRowIndex = (start and 0xffff).toIntNoNegative()
        val segmentEndRowIndex = (end and 0xffff).toIntNoNegative()
        // For start 65530 and end 65540: segments 0 and 1, size 2; six rows 65530..65535 fill
        // positions 0..5, then rows 0..4 of segment 1 fill positions 6..10.
        val size = endSegmentIndex - startSegmentIndex + 1
        var pos = 0

        // 第0段的行索引截止
        val firstSegmentEndRowIndex: Int
        if (startSegmentIndex == endSegmentIndex)
            firstSegmentEndRowIndex = segmentEndRowIndex
        else
            firstSegmentEndRowIndex = 0xffff

        // 写入第0段
        val len = firstSegmentEndRowIndex - segmentStartRowIndex + 1
        if (this._lastSegmentIndex != startSegmentIndex)
            this.switchSegment(startSegmentIndex)
        this._lastMinSegment.batchGet(segmentStartRowIndex, firstSegmentEndRowIndex, result, pos)
        pos += len

        // The whole range fits in one segment, already written above.
        if (size ==1L)
            return

        // Segments strictly between first and last are read in full, 65536 rows each.
        for (segmentIndex in 1 until size - 1) {
            if (this._lastSegmentIndex != startSegmentIndex + segmentIndex)
                this.switchSegment(startSegmentIndex + segmentIndex)
            this._lastMinSegment.batchGet(0, 0xffff, result, pos)
            pos += 0x10000
        }

        // 写入最后一段
        if (this._lastSegmentIndex != startSegmentIndex + size - 1)
            this.switchSegment(startSegmentIndex + size - 1)
        this._lastMinSegment.batchGet(0, segmentEndRowIndex, result, pos)
    }

    private fun getSegment(segmentIndex: Long): AbstractMinSegment {
        if (this._lastSegmentIndex != segmentIndex)
            this.switchSegment(segmentIndex)

        return this._lastMinSegment
    }

    private fun switchSegment(segmentIndex: Long) {
        val offset = this.segmentIndexes.get(segmentIndex)

        val buffer: IByteBuffer
        val segmentType: Int
        // High 32 bits of 0xffff mark a segment with no stored buffer; its low 32 bits go to
        // `initSpecialValue` instead.
        if (offset shr 32 == 0xffffL) {
            // 0段
            buffer = EmptyByteBuffer
            segmentType = 0
        } else {
            buffer = this.containers.getBuffer(offset)
            // The segment's first byte selects its decoder by position in `_segmentTypes`.
            segmentType = buffer.getByte(0).toIntNoNegative()
        }

        // Valid type bytes are 0 through 16, one per entry built by `createSegmentTypes`.
        if (segmentType < 0 || segmentType > this._segmentTypes.size - 1)
            throw Res.getRuntimeException(Res.format(Res.ImmutableRunLengthListInt_1, segmentType, this._segmentTypes.size))

        // Decoder objects are shared across segments, so switching re-points this one and any
        // earlier use of it sees the new segment.
        val segment = this._segmentTypes[segmentType]
        if (segment is MinSegmentRKByteV2.MinSegmentRKByte0V2) {
            segment.initSpecialValue(offset.toInt())
        } else {
            segment.switchSegment(buffer)
        }

        this._lastMinSegment = segment
        this._lastSegmentIndex = segmentIndex
    }

    companion object {

        /**
         * Array position is the on-disk type byte, so entries must not be reordered.
         */
        private fun createSegmentTypes(): Array<AbstractMinSegment> {
            return arrayOf(
                MinSegmentRKByteV2.MinSegmentRKByte0V2(),
                MinSegmentRKByte(ByteSizeTypes.Byte1),
                MinSegmentRKByte(ByteSizeTypes.Byte2),
                MinSegmentRKByte(ByteSizeTypes.Byte3),
                MinSegmentRKByte(ByteSizeTypes.Byte4),
                MinSegmentDKByte(ByteSizeTypes.Byte1, 1L),
                MinSegmentDKByte(ByteSizeTypes.Byte2, 1L),
                MinSegmentDKByte(ByteSizeTypes.Byte3, 1L),
                MinSegmentDKByte(ByteSizeTypes.Byte4, 1L),
                MinSegmentRKByteV2(ByteSizeTypes.Byte1),
                MinSegmentRKByteV2(ByteSizeTypes.Byte2),
                MinSegmentRKByteV2(ByteSizeTypes.Byte3),
                MinSegmentRKByteV2(ByteSizeTypes.Byte4),
                MinSegmentDKByteV2.minSegmentDKByte1V2(),
                MinSegmentDKByteV2.minSegmentDKByte2V2(),
                MinSegmentDKByteV2.minSegmentDKByte3V2(),
                MinSegmentDKByteV2.minSegmentDKByte4V2()
            )
        }
    }
}
