/*
 * Undoes one write transaction's row changes by reading records from undoIterator and writing each
 * affected row back to its undo values through a cube writer. A row whose undo tid is itself in
 * rollbackTIDSet waits in toDealRow for a further record of that row with a usable value. A status
 * record only counts when it is Active, after which the loop may stop once no row is waiting; the
 * writes are forced at the end.
 */
package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.replication.IDMLRecord
import kd.bos.olapServer2.replication.ITranStatusRecord
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.RowIndexUtil

internal class TransationRollbackExecutor(
    private val cubeWorkspace: CubeWorkspace,
    private val transaction: WriteTransaction,
    private val undoIterator: UndoRecordIterator,
    private val rollbackTIDSet:RollbackTIDSet
): IRollbackExecutor {

    private var toDealRow = HashSet<Long>()
    private var preTranActive = false

    override fun execute() {
        // A partitioned cube builds its InputRow from the first partition's metadata.
        val cube = if(cubeWorkspace.metadata.enabledPartition) {

            cubeWorkspace.metadata
                .getPartitionCubeMetadata(cubeWorkspace.metadata.partition.allPartitionItems[0])
        }else cubeWorkspace.metadata
        val row = InputRow(cube)
        cubeWorkspace.createWriter(transaction = transaction).use { writer->
            while (undoIterator.hasNext() && (!preTranActive||toDealRow.isNotEmpty())){
                val record = undoIterator.next()
                if (record is ITranStatusRecord){
                    if (record.tranStatus == TransactionStatus.Active){
                        preTranActive = true
                    }
                    continue
                }
                require(record is IDMLRecord)
                val partition = record.partitionId
                val rowIndex = record.rowIndex
                val globalRowIndex = RowIndexUtil.getRowIndex(partition,rowIndex)
                // Another transaction's record is used only for a row that is still waiting on an
                // older value.
                if (record.tid != transaction.version && !toDealRow.contains(globalRowIndex))continue

                if (writer.isRowNeedRollback(partition,rowIndex,transaction.version)){
                    val stamp  = rollbackTIDSet.readLock()
                    val undoTID = record.undoTid
                    // E.g. a row written by this transaction with undo tid 3, where 3 is also
                    // rolled back, waits; a later record for that row with tid 3 and undo tid 2
                    // restores it.
                    if (rollbackTIDSet.contain(undoTID)){
                        toDealRow.add(globalRowIndex)
                        rollbackTIDSet.unLockRead(stamp)
                        continue
                    }
                    try {
                        record.getUndoValues(row)
                        //此时修改的缓存，有可能刷盘，在刷盘之前不会释放回滚事务ID的读锁，保证事务的原子性
                        writer.rollback(partition,rowIndex,undoTID,row.values)
                    } finally {
                        rollbackTIDSet.unLockRead(stamp)
                    }
                    toDealRow.remove(globalRowIndex)
                }else if (toDealRow.contains(globalRowIndex)){
                    toDealRow.remove(globalRowIndex)
                }
            }
            // Every waiting row must have been restored, else require throws and force is not
            // reached.
            require(toDealRow.isEmpty())
            writer.force()
        }
    }
}
