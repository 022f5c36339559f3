package kd.bos.olapServer2.selects

/**
 * current is the member position of the dimension at the reader's current row.
 */
interface IDimensionSelectField : ISelectField {
    val current: Int
}
