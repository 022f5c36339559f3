/*
 * Reads one 64-bit word of the bitmap per get call. It finds the segment's data offset in
 * segmentInfoList and reads the word from the segment container's snapshot. The most recently used
 * segment slice is cached, so reading words in order builds one slice per segment. readWord is
 * shared with MinMutableBitmap, which uses it to load stored segments back into memory.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource

/**
 * A bitmap in segments of 65536 rows (1024 words). Only segments with a set bit have data: either
 * the 1024 words, or (when shorter) the sorted row numbers of the segment as unsigned 16-bit values.
 */
open class MinImmutableBitmap(
    protected val segmentInfoList: ImmutableListSegmentInfoFacade,
    private val container: ISnapshotSource<out IImmutableSegmentContainer>
) : IImmutableBitmap {
    /**
     * Keeps the index and the buffer together, so a single volatile read gives a matching pair.
     * Racing threads at worst build the same slice twice.
     */
    private class CachedSegment(val segmentIndex: Long, val buffer: IByteBuffer)

    @Volatile
    private var _cache: CachedSegment? = null

    /**
     * index counts words, not rows: word w covers rows 64w until 64w + 64 and lies in segment w
     * shr 10.
     */
    override fun get(index: Long): Long {
        val segmentIndex = index shr WordBits
        val offset = segmentInfoList[segmentIndex]
        if (offset == 0L) return 0L
        var cache = _cache
        if (cache == null || cache.segmentIndex != segmentIndex) {
            cache = CachedSegment(segmentIndex, container.immutableObject.getBuffer(offset))
            _cache = cache
        }
        return readWord(cache.buffer, (index and WordMask).toInt())
    }

    companion object {
        internal const val WordBits = 10
        internal const val WordsPerSegment = 1 shl WordBits
        internal const val WordMask = WordsPerSegment - 1L
        internal const val BitmapSize = WordsPerSegment * 8

        internal fun readWord(buffer: IByteBuffer, word: Int): Long {
            // Only the dense form is 8192 bytes long. MinMutableBitmap writes the sparse form only
            // when it is strictly smaller, so capacity alone tells the two forms apart.
            if (buffer.capacity == BitmapSize.toLong()) {
                return buffer.getLong(word.toLong() shl 3)
            }
            // Lower-bound search for the first stored row at or above word * 64; each short is
            // masked so it reads as unsigned.
            val first = word shl 6
            var low = 0
            var high = (buffer.capacity shr 1).toInt()
            while (low < high) {
                val mid = (low + high) ushr 1
                if ((buffer.getShort(mid.toLong() shl 1).toInt() and 0xFFFF) < first) low = mid + 1 else high = mid
            }
            val count = (buffer.capacity shr 1).toInt()
            var result = 0L
            var i = low
            while (i < count) {
                val row = buffer.getShort(i.toLong() shl 1).toInt() and 0xFFFF
                // e.g. word 3 with rows [5, 193, 200, 300]: the search gives position 1, 193 and
                // 200 set bits 1 and 8, and 300 ends the loop, so the result is 0x102.
                if (row >= first + 64) break
                result = result or (1L shl (row - first))
                i++
            }
            return result
        }
    }
}
