/*
 * Builds each 64-bit word on demand by fetching 64 list values with batchGet and testing each one
 * with filter. Nothing is stored, and the index scanner reports no empty words inside the list.
 * get reuses one scratch array per instance, so calls on one instance must not overlap.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.function.IntPredicate

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap

/**
 * Computed on the fly: bit r is set when filter passes list[r].
 */
class VirtualQueryBitmap(private val list: IImmutableListInt, private val filter: IntPredicate) : IQueryBitmap {
    private val count = list.count
    /**
     * Rounds up, e.g. count 100 gives 2 words.
     */
    private val wordCount = (count + 63) shr 6
    private val _values = IntArray(64)

    override fun get(index: Long): Long {
        if (index < 0 || index >= wordCount) return 0L
        val start = index shl 6
        // end is inclusive; e.g. count 100 and word 1 give rows 64..99, so only bits 0..35 can be
        // set.
        val end = minOf(start + 63, count - 1)
        val values = _values
        list.batchGet(start, end, values)
        var result = 0L
        for (i in 0..(end - start).toInt()) {
            if (filter.test(values[i])) result = result or (1L shl i)
        }
        return result
    }

    override val indexScanner: IIndexScanner = object : IIndexScanner {
        // Every word inside the list might be set, so only words past the end count as empty, and
        // every remaining word counts as valid.
        override fun isEmptyValue(index: Long): Boolean = index >= wordCount

        override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long = if (index >= wordCount) maxEmptyCount else 0L

        override fun getNextValidCount(index: Long, minValidCount: Long): Long = maxOf(wordCount - index, 0L)
    }

    override fun afterValueIsZero(start: Long): Boolean {
        // Evaluates the filter for every remaining word, since there is no stored data to skip.
        for (i in start until wordCount) {
            if (get(i) != 0L) return false
        }
        return true
    }
}
