package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.IRowIndexIterator

/**
 * Reads the dimension's key column at the iterator's current row.
 */
class DimensionSelectField(
    override val name: String,
    val dimension: Dimension,
    private val keys: IImmutableListInt,
    private val rowIndexItr: IRowIndexIterator
) : IDimensionSelectField {
    override val current: Int
        get() = keys[rowIndexItr.current]
}
