/*
 * Lets scans skip words by looking only at segmentInfoList: a segment with no data offset is 1024
 * empty words. The counts run in word units and jump a whole segment, or its remainder, at a time.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.collections.IIndexScanner

/**
 * Words of segments without data are empty; words of other segments may be set.
 */
class MinIndexScanner(private val segmentInfoList: ImmutableListSegmentInfoFacade) : IIndexScanner {
    override fun isEmptyValue(index: Long): Boolean = segmentInfoList[index shr MinImmutableBitmap.WordBits] == 0L

    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        var result = 0L
        var i = index
        while (result < maxEmptyCount) {
            val segmentIndex = i shr MinImmutableBitmap.WordBits
            // Past the last listed segment every word is empty, so the full requested count is
            // returned at once.
            if (segmentIndex >= segmentInfoList.count) return maxEmptyCount
            if (segmentInfoList[segmentIndex] != 0L) break
            // Takes the rest of the current segment, capped by what is still wanted; e.g. index
            // 1000 with segment 0 empty and segment 1 stored gives 24.
            val step = minOf(MinImmutableBitmap.WordsPerSegment - (i and MinImmutableBitmap.WordMask), maxEmptyCount - result)
            result += step
            i += step
        }
        return result
    }

    override fun getNextValidCount(index: Long, minValidCount: Long): Long {
        var result = 0L
        var i = index
        while (result < minValidCount) {
            val segmentIndex = i shr MinImmutableBitmap.WordBits
            if (segmentIndex >= segmentInfoList.count || segmentInfoList[segmentIndex] == 0L) break
            // Counts whole segments with data, so the result may exceed minValidCount; e.g. index
            // 1000 with min 10 returns 24.
            val step = MinImmutableBitmap.WordsPerSegment - (i and MinImmutableBitmap.WordMask)
            result += step
            i += step
        }
        return result
    }
}
