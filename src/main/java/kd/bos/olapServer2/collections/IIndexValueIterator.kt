package kd.bos.olapServer2.collections

/**
 * Yields (word index, word) pairs of a bitmap.
 */
interface IIndexValueIterator : IIterator {
    val index: Long
    val value: Long
}
