package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

/**
 * Every row is valid: each word is all ones.
 */
object AllValidQueryBitmap : IImmutableBitmap {
    override operator fun get(index: Long): Long = -1L
}
