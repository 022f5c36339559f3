/*
 * Traces the history of one measure cell through the replication master's redo log. The cell's
 * member positions are resolved to a row key, then to a partition and a row index. Redo records
 * are read from the start LSN up to the page after the flushed LSN, and only DML records of this
 * cube, row and partition are kept. Each kept change records the value before and after it. The
 * first page reached after the deadline becomes the token for the next call.
 */
package kd.bos.olapServer2.backup

import java.io.File
import java.time.LocalDateTime
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.replication.IDMLRecord
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.RedoRecordReader
import kd.bos.olapServer2.replication.RedoType
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.SlaveLSNContext
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.RowIndexUtil
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * Finds the changes of one cell (cellKey: dimension name to member name) of measureName in the
 * master's redo, from page token (or the oldest redo file) to the last flushed page, stopping at
 * deadline.
 */
class TransactionTraceQueryExecutor(
    private val master: ReplicationMaster,
    private val cube: CubeWorkspace,
    private val cellKey: Map<String, String>,
    private val measureName: String,
    private val token: Long?,
    private val deadline: LocalDateTime
) {
    fun run(): RedoTraceIterableWrapper {
        val metadata = cube.metadata
        val measureIndex = metadata.measures.indexOfFirst { it.name == measureName }
        require(measureIndex >= 0) { "measure $measureName not found" }
        val key = SimpleRowKey(metadata, IntArray(metadata.dimensions.count) { i ->
            val dimension = metadata.dimensions[i]
            dimension.members[cellKey[dimension.name] ?: throw IllegalArgumentException("no member of ${dimension.name}")].position
        })
        // A negative index means the row does not exist, so an empty result with no token is
        // returned.
        val globalIndex = cube.createWriter(withLock = false).use { it.getKeyIndex(key) }
        val items = ArrayList<RedoTraceIterableWrapper.RedoTraceItem>()
        if (globalIndex < 0) return RedoTraceIterableWrapper(items, null)
        val partition = RowIndexUtil.getPartitionPosition(globalIndex)
        val rowIndex = RowIndexUtil.getPartitionRowIndex(globalIndex)

        val redoPath = master.conf._node.redoPath
        val end = LSNUtil.nextPageLSN(master.currentLSNContext.flushLSN)
        // With no token, the search starts at the lowest LSN among the redo file names. With no
        // redo files, start equals end and nothing is read.
        val start = token ?: File(redoPath).listFiles { _, name -> name.endsWith(LSNUtil.redoExtension) }
            ?.minOfOrNull { LSNUtil.getLsnRangByFileName(it.nameWithoutExtension).first } ?: end
        // This is one reusable row buffer. For a partitioned cube, the first partition's metadata
        // gives its layout.
        val row = InputRow(if (metadata.enabledPartition) metadata.getPartitionCubeMetadata(metadata.partition.allPartitionItems[0]) else metadata)
        var nextToken: Long? = null
        var lastPage = -1L
        var lastValue: Any? = null
        RedoRecordReader(redoPath, SlaveLSNContext(start, end, -1L)).use { reader ->
            while (reader.next()) {
                val page = reader.current.startPage
                // The deadline is checked only when a new page begins, so a later call that
                // resumes from the token re-reads that page from its first record.
                if (page.pageLSN != lastPage) {
                    lastPage = page.pageLSN
                    if (LocalDateTime.now().isAfter(deadline)) {
                        nextToken = page.pageLSN
                        break
                    }
                }
                val record = reader.current.record
                if (record !is IDMLRecord || record.cubeId != cube.cubeId || record.rowIndex != rowIndex
                    || (metadata.enabledPartition && record.partitionId != partition)) continue
                val oldValue: Any?
                if (record.redoType == RedoType.INSERT) {
                    oldValue = null
                    record.getRow(row)
                } else {
                    // A rollback logs no undo values: the value before it is the one traced last.
                    oldValue = if (record.redoType == RedoType.Compensation) lastValue else row.also { record.getUndoValues(it) }.values[measureIndex]
                    record.getMeasures(row)
                }
                val newValue = row.values[measureIndex]
                // Changes that leave this measure undefined are skipped and do not move lastValue.
                if (newValue != undefined) {
                    lastValue = newValue
                    items.add(RedoTraceIterableWrapper.RedoTraceItem(page.pageLSN, page.timestamp, record.tid, record.redoType, oldValue, newValue))
                }
            }
        }
        return RedoTraceIterableWrapper(items, nextToken)
    }
}
