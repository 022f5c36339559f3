/*
 * Joins two scanners at word index longCount so that one scan can cross from first into second. A
 * query that starts below the split asks first, capped at the split. It continues in second only
 * when first's run reaches the split.
 */
package kd.bos.olapServer2.collections

/**
 * Word indexes below longCount are answered by first, the rest by second; both use global indexes.
 */
class SplitIndexScanner(
    private val first: IIndexScanner,
    private val second: IIndexScanner,
    private val longCount: Long
) : IIndexScanner {
    override fun isEmptyValue(index: Long): Boolean {
        return if (index < longCount) first.isEmptyValue(index) else second.isEmptyValue(index)
    }

    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        if (index >= longCount) return second.getNextEmptyCount(index, maxEmptyCount)
        // The cap keeps first from counting past the split; e.g. longCount 10, index 8 and max 5
        // give firstMax 2.
        val firstMax = minOf(maxEmptyCount, longCount - index)
        val result = first.getNextEmptyCount(index, firstMax)
        // A run that fills the cap may go on in second; in the example, a result of 2 adds
        // second's count from word 10, with at most 3 more.
        return if (result < firstMax) result else result + second.getNextEmptyCount(longCount, maxEmptyCount - result)
    }

    override fun getNextValidCount(index: Long, minValidCount: Long): Long {
        if (index >= longCount) return second.getNextValidCount(index, minValidCount)
        // First's valid run is clipped to the split; a run that ends before the split or already
        // reaches minValidCount is final.
        val result = minOf(first.getNextValidCount(index, minValidCount), longCount - index)
        return if (result < longCount - index || result >= minValidCount) result
        else result + second.getNextValidCount(longCount, minValidCount - result)
    }
}
