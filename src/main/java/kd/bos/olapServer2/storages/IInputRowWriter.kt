package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.InputRow

interface IInputRowWriter : IInputRowWriter4Redo {
    /**
     * Returns true when an existing row was updated, false when a row was added or refused.
     */
    fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean

    fun addOrUpdate(row: InputRow): Boolean = addOrUpdate(row.keys, row.values)

    fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues)

    fun add4Calc(key: IDimensionKeys, values: IMeasureValues)

    /**
     * rowIndex is a global index, see RowIndexUtil.
     */
    fun update4Calc(rowIndex: Long, values: IMeasureValues)

    fun getKeyIndex(key: IDimensionKeys): Long
}
