package kd.bos.olapServer2.selects

import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.storages.RowIndexUtil

/**
 * The global row index: the plain row index without partitions (position -1), otherwise packed
 * with the partition position.
 */
class RowIndexSelectField(
    private val rowIndexItr: IRowIndexIterator,
    private val partitionPosition: Int = -1
) : IRowIndexSelectField {
    override val name: String
        get() = IRowIndexSelectField.rowIndexFieldName

    override val current: Long
        get() = if (partitionPosition < 0) rowIndexItr.current else RowIndexUtil.getRowIndex(partitionPosition, rowIndexItr.current)
}
