package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

/**
 * OR of every bitmap's word; stops once all bits are set. With no bitmaps no bit is set.
 */
class ImmutableOrBitmap(private val bitmaps: Array<IImmutableBitmap>) : IImmutableBitmap {
    override operator fun get(index: Long): Long {
        var value = 0L
        for (bitmap in bitmaps) {
            value = value or bitmap[index]
            if (value == -1L) break
        }
        return value
    }
}
