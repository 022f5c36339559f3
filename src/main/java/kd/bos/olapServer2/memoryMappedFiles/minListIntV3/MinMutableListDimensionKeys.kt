/*
 * Appendable list of dimension-key rows, each dimensionCount ints, stored in fixed segments
 * allotted from the container. segmentIndexes maps a segment number to its container offset. add
 * writes at position count and allots a new segment when the row is the first of its segment. get
 * and isValueAtIndex each keep their own cached buffer, so mixing reads and comparisons does not
 * keep reloading segments. The count reaches metadata only through flush.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import java.io.Flushable

import kd.bos.olapServer2.collections.IListEqualEx
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer

class MinMutableListDimensionKeys(dimensionCount: Int,
                                  private val segmentIndexes: IMutableListLong,
                                  private val metadata: IListMetadata,
                                  private val container: IMutableFixedSegmentContainer)
    : IMutableList<IDimensionKeys>, IListEqualEx<IDimensionKeys>, Flushable {
    private val _rowSize: Long = 4L * dimensionCount

    /**
     * Starting from the stored count lets a reopened list carry on appending where it stopped.
     */
    private var _count: Long = metadata.count
    /**
     * Buffer of the segment being appended to. It is null after construction, so the first add
     * into a partly filled segment looks that segment up.
     */
    private var _lastAddBuffer: IByteBuffer? = null

    private val _intArrayCacheForGet = IntArray(dimensionCount)
    /**
     * get returns this same object on every call and overwrites its ints, so a caller that needs a
     * row to last must copy it.
     */
    private val _keyCacheForGet = IntArrayDimensionKeys(_intArrayCacheForGet)
    private var _lastGetSegmentBuffer: IByteBuffer? = null
    private var _lastGetSegmentIndex = -1L

    private var _lastEqualSegmentBuffer: IByteBuffer? = null
    private var _lastEqualSegmentIndex = -1L

    override val count: Long
        get() = _count

    override fun add(value: IDimensionKeys): Long {
        val index = _count
        val segmentRowIndex = AbstractSegment.getSegmentRowIndex(index)
        // Row 0 of a segment means the previous segment is full, so a fresh one is allotted and
        // becomes the append buffer.
        if (segmentRowIndex == 0L) {
            addSegment(index)
        }

        var lastAddBuffer = _lastAddBuffer
        if (lastAddBuffer == null) {
            val offset = segmentIndexes[AbstractSegment.getSegmentIndex(index)]
            lastAddBuffer = container.immutableObject.getBuffer(offset)
            _lastAddBuffer = lastAddBuffer
        }
        // Example: with 3 dimensions, row 2 of a segment starts at byte 24.
        val startOffset = segmentRowIndex * _rowSize
        lastAddBuffer.putIntArray(startOffset, value.array, 0, value.count)
        _count += 1
        return index
    }

    private fun addSegment(index: Long) {
        // The new offset is appended to segmentIndexes before any row is written into it.
        val offset = container.allot()
        /**
         * 下标从0开始, 使用count作为下标, 比addSegment之前的 (segmentIndexes.Count - 1)从 0 开始的下标的下一项
         */
        require(AbstractSegment.getSegmentIndex(index) == segmentIndexes.add(offset))
        _lastAddBuffer = container.immutableObject.getBuffer(offset)
    }

    override fun get(index: Long): IDimensionKeys {
        val segmentIndex = AbstractSegment.getSegmentIndex(index)

        var buffer = _lastGetSegmentBuffer
        // The index is not checked against count here; the segment number alone picks the buffer.
        if (segmentIndex != _lastGetSegmentIndex || buffer == null) {
            buffer = this.switchGetSegment(segmentIndex)
        }

        val cache = _intArrayCacheForGet

        var rowStartOffset = AbstractSegment.getSegmentRowIndex(index) * _rowSize

        // Exactly dimensionCount ints are read, one per 4 bytes of the row.
        for (i in cache.indices) {
            cache[i] = buffer.getInt(rowStartOffset)
            rowStartOffset += 4

        }
        return _keyCacheForGet
    }

    private fun switchGetSegment(segmentIndex: Long): IByteBuffer {
        val offset = segmentIndexes[segmentIndex]
        val buffer = container.immutableObject.getBuffer(offset)
        _lastGetSegmentBuffer = buffer
        _lastGetSegmentIndex = segmentIndex
        return buffer
    }

    //region IListEqual
    override fun isValueAtIndex(index: Long, value: IDimensionKeys): Boolean {
        val segmentIndex = AbstractSegment.getSegmentIndex(index)
        var buffer = _lastEqualSegmentBuffer
        if (segmentIndex != _lastEqualSegmentIndex || buffer == null) {
            buffer = this.switchEqualSegment(segmentIndex)
        }

        var rowStartOffset = AbstractSegment.getSegmentRowIndex(index) * _rowSize

        // Only value.count ints are compared, so a value with count 0 matches any row. The first
        // difference returns false at once.
        val count = value.count
        for (i in 0 until count) {
            if (value[i] != buffer.getInt(rowStartOffset)) {
                return false
            }

            rowStartOffset += 4
        }

        return true
    }

    private fun switchEqualSegment(segmentIndex: Long): IByteBuffer {
        val offset = segmentIndexes[segmentIndex]
        val buffer = container.immutableObject.getBuffer(offset)
        _lastEqualSegmentBuffer = buffer
        _lastEqualSegmentIndex = segmentIndex
        return buffer
    }
    //endregion

    override fun flush() {
        // Until this runs, rows added since the last flush are not reflected in the stored count.
        metadata.count = count
        if (segmentIndexes is Flushable) {
            segmentIndexes.flush()
        }
    }

    fun release(segmentIndex: Long) {
        // The offset is handed back to the container; the segmentIndexes entry and count are left
        // unchanged.
        val offset = segmentIndexes[segmentIndex]
        container.release(offset)
    }
}
