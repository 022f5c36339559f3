/*
 * Scans the redo log from the checkpoint to the current page. For each cube it collects the tids
 * that logged Active but never logged Committed or Aborted, then rolls each one back through a
 * WriteTransaction. The tids of one cube share a fresh CubeTransactionContext whose rollback set
 * holds all of them before any rollback runs. execute runs the steps in order: scan, build the
 * transactions, then roll back.
 */
package kd.bos.olapServer2.transactions

import java.util.HashMap
import java.util.LinkedList

import kd.bos.olapServer2.replication.ITranStatusRecord
import kd.bos.olapServer2.replication.RedoRecordReader
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.SlaveLSNContext
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class OlapRollbackExecutor(private val olap: OlapWorkspace, private val master: ReplicationMaster) : IRollbackExecutor {
    /**
     * Maps a cube id to its still-open tids in log order; a cube's key is removed once its list is
     * empty.
     */
    private val unCommitedTidSet = HashMap<Int, LinkedList<Long>>()
    /**
     * The checkpoint and current page bounds are read when the executor is built, not when execute
     * runs.
     */
    private val recordItr = RedoRecordReader(
        master.conf._node.redoPath,
        SlaveLSNContext(
            master.currentLSNContext.checkPoint,
            master.currentLSNContext.currentPage,
            -1L
        )
    )

    private fun getUnCommitedTid() {
        recordItr.use {
            while (it.next()) {
                val recordWithPage = it.current
                val page = recordWithPage.startPage
                // Page versions 0 to 2 are accepted; any other version aborts the whole scan.
                when (page.version) {
                    in 0..2 -> {
                    }
                    else -> throw Res.getNotSupportedException("replay error,not support new page version.")
                }

                val record = recordWithPage.record
                if (record is ITranStatusRecord) {
                    if (record.tranStatus == TransactionStatus.Active) {
                        // Example: Active tid 7 on cube 3, then Committed tid 7, leaves no entry
                        // for cube 3. A repeated Active adds 7 twice, and each end record removes
                        // only one copy.
                        val cubeTidSet = unCommitedTidSet.getOrDefault(record.cubeId, LinkedList())
                        cubeTidSet.add(record.tid)
                        unCommitedTidSet[record.cubeId] = cubeTidSet

                    } else if (record.tranStatus == TransactionStatus.Committed || record.tranStatus == TransactionStatus.Aborted) {
                        // An end record whose tid was never seen as Active in this range finds no
                        // list and is ignored.
                        val cubeTidSet = unCommitedTidSet[record.cubeId]
                        if (cubeTidSet != null) {
                            cubeTidSet.remove(record.tid)
                            unCommitedTidSet[record.cubeId] = cubeTidSet

                            if (cubeTidSet.isEmpty()) {
                                unCommitedTidSet.remove(record.cubeId)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun execute() {
        getUnCommitedTid()

        val transactionSet = LinkedList<WriteTransaction>()
        for ((cubeId, tids) in unCommitedTidSet) {
            // A cube that no longer exists is skipped.
            val cube = olap.tryGetByCubeId(cubeId) ?: continue
            val cubeTransactionContext = CubeTransactionContext()

            for (tid in tids) {
                cubeTransactionContext.rollbackTIDSet.add(tid)
            }

            for (tid in tids) {
                transactionSet.add(
                    WriteTransaction(
                        tid,
                        cube,
                        cubeTransactionContext,
                        master,
                        true
                    )
                )
            }
        }

        // Rollbacks start only after every cube's transactions are built; within a cube they
        // follow log order.
        for (transaction in transactionSet) {
            transaction.rollback()
        }
    }
}
