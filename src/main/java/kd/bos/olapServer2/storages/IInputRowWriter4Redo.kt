/*
 * Writer used to replay changes: it adds or updates rows by partition and row index, tests whether
 * a row needs rolling back for a transaction ID, and restores a row's previous transaction ID and
 * values.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

interface IInputRowWriter4Redo : IAbstractInputRowWriter {

    fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues)

    fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues)

    fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean

    fun rollback(partitionId: Int, rowIndex: Long, undoTid: Long, undoValues: IMeasureValues)
}
