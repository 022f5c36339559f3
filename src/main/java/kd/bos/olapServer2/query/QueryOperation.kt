/*
 * Infix helpers that combine bitmaps and index scanners with or and and by wrapping both operands
 * in a composite object, plus iteration of a bitmap's values over a LongRange.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IIndexValueIterator
import kotlin.ranges.LongRange

infix fun IImmutableBitmap.or(other: IImmutableBitmap): IImmutableBitmap {
    return ImmutableOrBitmap2(this, other)
}

infix fun IImmutableBitmap.and(other: IImmutableBitmap): IImmutableBitmap {
    return ImmutableAndBitmap2(this, other)
}

fun IImmutableBitmap.getValidValues(range: LongRange): IIndexValueIterator {
    return ValidValueIterator(this, range.iterator())
}

infix fun IIndexScanner.or(other: IIndexScanner): IIndexScanner {
    return OrIndexScanner(arrayOf(this, other))
}

infix fun IIndexScanner.and(other: IIndexScanner): IIndexScanner {
    return AndIndexScanner(arrayOf(this, other))
}
