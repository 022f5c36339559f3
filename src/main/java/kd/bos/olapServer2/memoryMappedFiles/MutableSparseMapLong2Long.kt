/*
 * Implements a sparse long-to-long map as two arrays: an int index with one entry per 65536-key
 * segment, and a long data array holding allocated segments back to back. A key is split into a
 * segment number and a position within that segment. The segment's index entry gives its slot in
 * data, or -1 when no slot was allocated. Absent keys read as -1, and storing -1 never allocates
 * anything.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayInt
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Sparse long array with 64K entries/chunk.
 */
class MutableSparseMapLong2Long constructor(
    indexMetadata: IArrayMetadata
    , indexRes: IDynamicByteBufferResource
    , private val dataMetadata: IArrayMetadata
    , dataRes: IDynamicByteBufferResource
) : IMutableMapLong2Long, Flushable {
    private val indexes: IMutableArrayInt = MutableArrayInt(indexMetadata, indexRes)
    private val data: IMutableArrayLong = MutableArrayLong(dataMetadata, dataRes)
    /**
     * Count of data entries in use. After clear it drops to zero while the data array keeps its
     * length, so slots are reused from the start.
     */
    private var _dataLength = dataMetadata.length

    /**
     * Key 200000 gives segment 3 here and inner position 3392 below (200000 - 3*65536).
     */
    private fun getSegmentIndex(index: Long): Long = index shr maskSize

    private fun getSegmentInnerPosition(index: Long): Long = index and mask

    /**
     * Slot 2 with inner position 3392 gives data index 2*65536 + 3392 = 134464.
     */
    private fun getDataInnerPosition(segmentOffset: Int, segmentInnerPosition: Long): Long =
        (segmentOffset.toLong() shl maskSize) + segmentInnerPosition

    override operator fun set(key: Long, value: Long) {
        // Values below -1 are rejected because -1 marks an absent entry.
        require(key >= 0 && value >= defaultValue)
        val segmentIndex = getSegmentIndex(key)
        val segmentPos = getSegmentInnerPosition(key)
        var segmentOffset: Int
        if (segmentIndex >= indexes.length) {
            if (value == defaultValue) return
            resizeIndexes(segmentIndex + 1) /* IMPORTANT: Length CHANGES! */
        }
        segmentOffset = indexes[segmentIndex]
        if (segmentOffset == -1) {
            if (value == defaultValue) return
            segmentOffset = resizeData(segmentIndex)
        }
        data[getDataInnerPosition(segmentOffset, segmentPos)] = value
    }

    override operator fun get(key: Long): Long {
        require(key >= 0)
        val segmentIndex = getSegmentIndex(key)
        if (segmentIndex >= indexes.length) return defaultValue
        val segmentPos = getSegmentInnerPosition(key)
        val segmentOffset = indexes[segmentIndex]
        return if (segmentOffset == -1) defaultValue else data[getDataInnerPosition(segmentOffset, segmentPos)]
    }

    override fun clear() {
        val len = indexes.length
        for (i in 0 until len) indexes[i] = -1
        _dataLength = 0
    }

    private fun resizeData(segmentIndex: Long): Int {
        // The next slot is the number of segments in use. With _dataLength 131072 it is 2, data
        // grows to 196608, and entries 131072 to 196607 are set to -1, which also wipes values
        // left over from before a clear.
        val result: Int = (_dataLength / segmentSize).toIntNoNegative()

        // Point the index entry to the new segment.
        indexes[segmentIndex] = result

        // Expand data.
        val newlen = _dataLength + segmentSize
        data.resize(newlen) /* IMPORTANT: Length CHANGES! */

        // Fill expanded data.
        val start = (result.toLong() * segmentSize)
        val end = ((result.toLong() + 1) * segmentSize)
        for (i in start until end) data[i] = defaultValue
        _dataLength = newlen
        return result
    }

    private fun resizeIndexes(newSize: Long) {
        require(0 <= newSize && newSize <= Int.MAX_VALUE.toLong())
        val oldLen = indexes.length
        // Growth is one and a half times the old length, at least newSize and at most
        // Int.MAX_VALUE. Old length 4 with newSize 5 gives 6; old length 0 with newSize 3 gives 3.
        var newLen = oldLen + (oldLen shr 1)
        if (newLen - newSize < 0) newLen = newSize
        if (newLen - Int.MAX_VALUE > 0) newLen = Int.MAX_VALUE.toLong()
        indexes.resize(newLen) /* IMPORTANT: Length CHANGES! */
        val len = indexes.length
        // New index entries start as -1 so they read as unallocated.
        for (i in oldLen until len) indexes[i] = -1
    }

    override fun flush() {
        if (indexes is Flushable) indexes.flush()
        if (data is Flushable) data.flush()
        // Written after data.flush, so the metadata ends up holding the used length rather than
        // the data array's possibly larger length.
        dataMetadata.length = _dataLength
    }

    companion object {
        private const val maskSize = 16
        private const val segmentSize = 1L shl maskSize
        private const val mask = segmentSize - 1
        private const val defaultValue = -1L
    }
}
