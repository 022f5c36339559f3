/*
 * OR of two bitmap words; when a's word has every bit set, b is never read.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

class ImmutableOrBitmap2(private val a: IImmutableBitmap, private val b: IImmutableBitmap) : IImmutableBitmap {
    override operator fun get(index: Long): Long {
        val value = a[index]
        return if (value == -1L) value else value or b[index]
    }
}
