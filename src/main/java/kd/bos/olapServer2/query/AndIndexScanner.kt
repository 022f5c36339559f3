/*
 * Index scanner for the AND of several bitmaps: their empty runs are joined, and their valid runs
 * shrink to the shortest.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner

/**
 * A word is empty when any scanner says so, and valid only where every scanner says so.
 */
class AndIndexScanner(private val scanners: Array<IIndexScanner>) : IIndexScanner {
    override fun isEmptyValue(index: Long): Boolean {
        return scanners.any { it.isEmptyValue(index) }
    }

    /**
     * Takes the longest empty run that any scanner reports, jumps past it and asks again, until no
     * scanner reports one. For example, if A is empty for 3 words at 0 and B is empty for 5 words
     * at 3, the result is 3 + 5 = 8.
     */
    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        var count = 0L
        while (count < maxEmptyCount) {
            var best = 0L
            for (scanner in scanners) {
                best = maxOf(best, scanner.getNextEmptyCount(index + count, maxEmptyCount - count))
            }
            if (best == 0L) break
            count += best
        }
        // The clamp keeps the result within maxEmptyCount even if a scanner reports more than it
        // was asked for.
        return minOf(count, maxEmptyCount)
    }

    /**
     * The valid run is the shortest one that any scanner reports; a 0 from any scanner ends the
     * loop early.
     */
    override fun getNextValidCount(index: Long, minValidCount: Long): Long {
        var count = Long.MAX_VALUE
        for (scanner in scanners) {
            count = minOf(count, scanner.getNextValidCount(index, minValidCount))
            if (count == 0L) break
        }
        // With no scanners, nothing lowers the value from Long.MAX_VALUE, so minValidCount is
        // returned.
        return if (count == Long.MAX_VALUE) minValidCount else count
    }
}
