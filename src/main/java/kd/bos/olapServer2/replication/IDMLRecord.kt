/*
 * A redo record for row changes: it replays into a cube writer and decodes the full row, its
 * updated measures and its undo tid and values, and gives the target partition and row index.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

interface IDMLRecord : IRedoRecord {
    fun replayDML(cube: CubeWorkspace, writer: IInputRowWriter, row: InputRow, isSkip: Boolean)
    fun getRow(row: InputRow)

    fun getMeasures(row: InputRow)
    val undoTid: Long
    fun getUndoValues(row: InputRow)

    val partitionId: Int

    val rowIndex: Long
}
