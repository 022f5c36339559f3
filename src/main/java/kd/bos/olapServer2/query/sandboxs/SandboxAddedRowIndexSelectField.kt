/*
 * Serves the row-index field for sandbox-added rows. It turns the iterator's current value into a
 * row index with RowIndexUtil, always passing the fixed first argument 8388607.
 */
package kd.bos.olapServer2.query.sandboxs

import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.storages.RowIndexUtil

class SandboxAddedRowIndexSelectField(
    private val realRowIndexIterator: IRowIndexIterator
) : IRowIndexSelectField {

    override val current: Long
        get() = RowIndexUtil.getRowIndex(8388607, realRowIndexIterator.current)

    override val name: String
        get() = IRowIndexSelectField.rowIndexFieldName

}
