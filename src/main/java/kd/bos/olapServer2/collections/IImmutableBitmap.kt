package kd.bos.olapServer2.collections

interface IImmutableBitmap {
    /**
     * Word index: word i holds the bits of rows 64i..64i+63, row 64i in the lowest bit.
     */
    operator fun get(index: Long): Long
}
