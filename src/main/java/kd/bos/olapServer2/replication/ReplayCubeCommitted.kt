package kd.bos.olapServer2.replication

import kd.bos.olapServer2.transactions.TransactionStatus
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * Replays one cube's redo in [ctx.start, ctx.end) up to time: only transactions committed in a
 * page stamped no later than time, and not in ignoreTidSet, keep their values. Inserts of the
 * others are still written with empty measures, so row indexes stay as on the master.
 */
class ReplayCubeCommitted(
    private val olap: OlapWorkspace,
    private val ctx: SlaveLSNContext,
    private val redoDir: String,
    private val cubeId: Int,
    private val cubeName: String,
    private val time: Long,
    private val ignoreTidSet: HashSet<Long>
) {
    fun replay() {
        val committed = HashSet<Long>()
        RedoRecordReader(redoDir, ctx).use { reader ->
            while (reader.next()) {
                val record = reader.current.record
                if (reader.current.startPage.timestamp > time) break
                if (record is ITranStatusRecord && record.cubeId == cubeId
                    && record.tranStatus == TransactionStatus.Committed && record.tid !in ignoreTidSet) {
                    committed.add(record.tid)
                }
            }
        }
        RedoReplayer(olap, RecoveryFiles.getOrCreatePath(redoDir)).use { replayer ->
            RedoRecordReader(redoDir, ctx).use { reader ->
                while (reader.next()) {
                    val current = reader.current
                    if (current.startPage.timestamp > time) break
                    val record = current.record
                    if (record.cubeId != cubeId) continue
                    if (record is IDDLRecord || record is ICubeRecoverRecord) {
                        replayer.replay(record, current.startPage)
                    } else {
                        replayer.replay(record, current.startPage, record.tid !in committed)
                    }
                }
            }
        }
    }
}
