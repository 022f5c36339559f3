/*
 * Contract for handing out query bitmaps: an index scanner or immutable bitmap for a set of
 * members of one dimension, plus the bitmap of valid rows.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

interface IBitmapResourceContainer {
    fun getIndexScanner(dimension: Dimension, members: Collection<Member>): IIndexScanner;
    fun getImmutableBitmap(dimension: Dimension, members: Collection<Member>): IImmutableBitmap;

    val validQueryBitmap: IImmutableBitmap;
}
