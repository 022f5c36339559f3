package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

/**
 * AND of every bitmap's word; stops at the first zero. With no bitmaps every bit is set.
 */
class ImmutableAndBitmap(private val bitmaps: Array<IImmutableBitmap>) : IImmutableBitmap {
    override operator fun get(index: Long): Long {
        var value = -1L
        for (bitmap in bitmaps) {
            value = value and bitmap[index]
            if (value == 0L) break
        }
        return value
    }
}
