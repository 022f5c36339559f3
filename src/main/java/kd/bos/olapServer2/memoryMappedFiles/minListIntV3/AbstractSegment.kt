/*
 * Splits a long row index into a segment number (index shr 16) and a row inside that segment (the
 * low 16 bits), so each segment holds 65536 rows. It also caches the buffer of the last segment
 * touched. Subclasses turn a stored segment offset into a buffer through buildSegmentCore.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

abstract class AbstractSegment (private val segmentIndexes: IImmutableListLong){
    /**
     * -1 marks that no segment has been loaded yet, so the first switchSegment always builds one.
     */
    private var _currentSegmentIndex = -1L
    private var _currentBuffer: IByteBuffer? = null

    protected fun switchSegment(index: Long): IByteBuffer {
        // Example: index 70000 gives segment 1 and row 4464 (70000 - 65536). The cached buffer is
        // reused only while calls stay in the same segment.
        val segmentIndex = index shr MarkBit
        if (_currentSegmentIndex != segmentIndex || _currentBuffer == null) {
            return buildSegment(segmentIndex)
        }
        return _currentBuffer!!
    }

    private fun buildSegment(segmentIndex: Long): IByteBuffer {
        // segmentIndexes maps a segment number to the offset the subclass needs to locate that
        // segment's bytes.
        val offset = segmentIndexes.get(segmentIndex)
        val buffer = buildSegmentCore(offset)
        this._currentBuffer = buffer
        this._currentSegmentIndex = segmentIndex
        return buffer
    }

    protected abstract fun buildSegmentCore(offset: Long): IByteBuffer

    companion object {
        private const val MarkBit = 16
        private const val IndexMark = (1L shl MarkBit) - 1

        /**
         * @return Segment内的下标
         */
        fun getSegmentRowIndex(index: Long): Long = index and IndexMark

        fun getSegmentIndex(index: Long): Long = index shr MarkBit
    }

}
