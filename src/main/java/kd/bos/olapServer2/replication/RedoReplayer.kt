/*
 * replay dispatches on the record kind. Writers are opened lazily per cube on its first DML record
 * and kept across records, and any metadata or recovery record first forces and drops them all, so
 * DML after it gets fresh writers.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.TransactionStatus

/**
 * Applies redo records to a workspace: DML through one open writer per cube, metadata and cube
 * recover records with every writer closed. close() forces and closes the writers.
 */
internal class RedoReplayer(private val olap: OlapWorkspace, private val recoveryFilesPath: String) : Closeable {
    /**
     * Maps cube id to its open writer and the InputRow reused for every row written to it.
     */
    private val writers = HashMap<Int, Pair<IInputRowWriter, InputRow>>()

    fun replay(record: IRedoRecord, page: ReadedRedoPage, isSkip: Boolean = false) {
        when (record) {
            is IDMLRecord -> {
                val cube = getCube(record.cubeId)
                val (writer, row) = writers.getOrPut(record.cubeId) { cube.createWriter() to createRow(cube) }
                record.replayDML(cube, writer, row, isSkip)
            }
            is IDDLRecord -> {
                // Forcing pending rows before the metadata change means later writers are created
                // after it.
                close()
                record.replayDDL(olap)
            }
            is ICubeRecoverRecord -> {
                close()
                // The page LSN of the record's page is passed along with the recovery files
                // directory.
                record.recoveryCube(olap, recoveryFilesPath, page.pageLSN)
            }
            is ITranStatusRecord -> {
                // Skipped or uncommitted statuses change nothing; the committed version only moves
                // forward, e.g. tid 7 after 9 is ignored.
                if (record.tranStatus == TransactionStatus.Committed && !isSkip) {
                    val transactionManager = getCube(record.cubeId).transactionManager
                    if (record.tid > transactionManager.lastCommittedTransactionId) transactionManager.updateVersion(record.tid)
                }
            }
        }
    }

    /**
     * An unknown cube id throws a runtime exception.
     */
    private fun getCube(cubeId: Int): CubeWorkspace =
        olap.tryGetByCubeId(cubeId) ?: throw Res.getRuntimeException(Res.format(Res.ReplayCoordinatorException_2, cubeId))

    private fun createRow(cube: CubeWorkspace): InputRow {
        val metadata = cube.metadata
        return if (metadata.enabledPartition) {
            // A partitioned cube's row is built on the first partition item's metadata.
            InputRow(metadata.getPartitionCubeMetadata(metadata.partition.allPartitionItems[0]))
        } else InputRow(metadata)
    }

    override fun close() {
        try {
            for ((writer, _) in writers.values) {
                // use closes each writer after force, even when force throws.
                writer.use { it.force() }
            }
        } finally {
            // The map is cleared even on failure, so the next DML record opens new writers.
            writers.clear()
        }
    }
}
