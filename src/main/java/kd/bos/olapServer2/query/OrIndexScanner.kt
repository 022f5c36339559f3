/*
 * Index scanner for the OR of several bitmaps: their empty runs are intersected, and their valid
 * runs are merged.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner

/**
 * A word is empty only when every scanner says so.
 */
class OrIndexScanner(private val scanners: Array<IIndexScanner>) : IIndexScanner {
    override fun isEmptyValue(index: Long): Boolean {
        return scanners.all { it.isEmptyValue(index) }
    }

    /**
     * Each later scanner is asked with the current minimum as its limit, so the result is the
     * shortest empty run; for example, runs of 5 and 3 give 3. A 0 stops the loop, and with no
     * scanners the result is maxEmptyCount.
     */
    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        var count = maxEmptyCount
        for (scanner in scanners) {
            count = minOf(count, scanner.getNextEmptyCount(index, count))
            if (count == 0L) break
        }
        return count
    }

    /**
     * The valid run grows by the longest run any scanner reports from the current point, then asks
     * again from there, until it reaches minValidCount or no scanner reports a valid word.
     */
    override fun getNextValidCount(index: Long, minValidCount: Long): Long {
        var count = 0L
        while (count < minValidCount) {
            var best = 0L
            for (scanner in scanners) {
                best = maxOf(best, scanner.getNextValidCount(index + count, minValidCount - count))
            }
            if (best == 0L) break
            count += best
        }
        return count
    }
}
