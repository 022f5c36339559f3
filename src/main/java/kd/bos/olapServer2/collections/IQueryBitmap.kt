package kd.bos.olapServer2.collections

interface IQueryBitmap : IImmutableBitmap {
    val indexScanner: IIndexScanner

    /**
     * True when every word from start on is zero.
     */
    fun afterValueIsZero(start: Long): Boolean
}
