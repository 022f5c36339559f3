/*
 * Reads one run-length segment: a row's value is that of the last run starting at or below it.
 * Subclasses fix the byte layout via readIndex, readValue and getCpuL1CacheCount. Callers must set
 * the run count and switch to the segment's buffer before calling get or batchGet.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Run-length segment: run i holds rows readIndex(i) until readIndex(i + 1); the first run starts at 0.
 */
internal abstract class MinSegmentRK : AbstractMinSegment() {
    private var buffer: IByteBuffer = EmptyByteBuffer
    /**
     * Set separately from switchSegment, so both must match the same segment.
     */
    private var _rkArrayCount = 0

    fun getRkArrayCount(): Int = _rkArrayCount

    fun setRkArrayCount(value: Int) {
        _rkArrayCount = value
    }

    /**
     * How many runs a linear search reads at most.
     */
    abstract fun getCpuL1CacheCount(): Int

    /**
     * Start row of run arrayIndex within the segment; starts must ascend.
     */
    abstract fun readIndex(buffer: IByteBuffer, arrayIndex: Int): Int

    abstract fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int

    override fun switchSegment(newBuffer: IByteBuffer) {
        buffer = newBuffer
    }

    /**
     * The run holding segmentRowIndex.
     */
    private fun findRun(segmentRowIndex: Int): Int {
        val buffer = buffer
        var low = 0
        var high = _rkArrayCount - 1
        val l1 = getCpuL1CacheCount()
        // getCpuL1CacheCount must be at least 1: then high - low of 2 or more makes mid greater
        // than low, so each halving step shrinks the range.
        while (high - low > l1) {
            val mid = (low + high) ushr 1
            if (readIndex(buffer, mid) <= segmentRowIndex) low = mid else high = mid - 1
        }
        var i = low
        // Moves right while the next run still starts at or below the row, which ends on the last
        // such run.
        while (i < high && readIndex(buffer, i + 1) <= segmentRowIndex) i++
        return i
    }

    override fun get(segmentRowIndex: Int): Int {
        return readValue(buffer, findRun(segmentRowIndex))
    }

    override fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int) {
        val buffer = buffer
        var run = findRun(startSegmentRowIndex)
        var row = startSegmentRowIndex
        var pos = destPos
        while (row <= endSegmentRowIndex) {
            // e.g. runs starting at 0, 10 and 20 and batchGet(5, 12): run 0 fills 5 slots with its
            // value (rows 5..9), then run 1 fills rows 10..12.
            val runEnd = minOf(readIndex(buffer, run + 1) - 1, endSegmentRowIndex)
            val value = readValue(buffer, run)
            val next = pos + runEnd - row + 1
            result.fill(value, pos, next)
            pos = next
            row = runEnd + 1
            run++
        }
    }
}
