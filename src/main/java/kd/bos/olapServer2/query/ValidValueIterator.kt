/*
 * Pulls indexes from the given iterator and reads each word, returning at the first nonzero one.
 * Zero words are consumed and skipped, and the index iterator is never rewound.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexValueIterator

/**
 * Yields (index, word) for the given word indexes whose word is not zero.
 */
class ValidValueIterator(private val bitmap: IImmutableBitmap, private val indexes: LongIterator) : IIndexValueIterator {
    /**
     * index is -1 and value is 0 until the first match; after next returns false, both keep the
     * last match.
     */
    override var index: Long = -1L
        private set
    override var value: Long = 0L
        private set

    override fun next(): Boolean {
        while (indexes.hasNext()) {
            val i = indexes.nextLong()
            val v = bitmap[i]
            if (v != 0L) {
                index = i
                value = v
                return true
            }
        }
        return false
    }
}
