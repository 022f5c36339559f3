package kd.bos.olapServer2.collections

/**
 * Tells which words of a bitmap are known to be zero, so scans can skip them. Indexes count words.
 */
interface IIndexScanner {
    fun isEmptyValue(index: Long): Boolean

    /**
     * Count of consecutive empty words from index, at most maxEmptyCount.
     */
    fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long

    /**
     * Count of consecutive words from index that may be non-zero (0 when the word at index is empty);
     * counting may stop once minValidCount is reached.
     */
    fun getNextValidCount(index: Long, minValidCount: Long): Long
}
