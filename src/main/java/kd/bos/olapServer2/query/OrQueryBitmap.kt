/*
 * Query bitmap for a union: words are ORed together, scanning goes through an OrIndexScanner built
 * from each member's scanner, and the tail is zero only where every member's tail is.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap

/**
 * OR of stored per-member bitmaps.
 */
class OrQueryBitmap(private val bitmaps: Array<IQueryBitmap>) : IQueryBitmap {
    override operator fun get(index: Long): Long {
        var value = 0L
        for (bitmap in bitmaps) {
            value = value or bitmap[index]
            // Once all 64 bits are set, further ORs cannot change the word.
            if (value == -1L) break
        }
        return value
    }

    /**
     * A new combined scanner is built on every read of this property.
     */
    override val indexScanner: IIndexScanner
        get() = OrIndexScanner(Array(bitmaps.size) { bitmaps[it].indexScanner })

    /**
     * With no bitmaps, all() returns true.
     */
    override fun afterValueIsZero(start: Long): Boolean {
        return bitmaps.all { it.afterValueIsZero(start) }
    }
}
