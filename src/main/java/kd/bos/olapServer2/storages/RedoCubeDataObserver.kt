/*
 * Writes redo records for cube data changes to the local redo of the transaction held by the
 * observer context. Inserts become insert records, while updates become compensation records when
 * the transaction is aborted and update records carrying undo values otherwise. Updates whose
 * values are all undefined are not logged. Forcing a partition flushes the redo to sync slaves,
 * and flush does nothing. Without a transaction, tid is -1 and no record is written.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsUndefined
import kd.bos.olapServer2.replication.LocalRedo
import kd.bos.olapServer2.transactions.TransactionStatus

/// redo 与事务有关
internal class RedoCubeDataObserver(private val ctx: ICubeDataObserverContext) : ICubeDataObserver {
    private val cubeId get() = ctx.cubeId
    private val partitionId get() = ctx.partitionId
    private val transaction get() = ctx.transaction

    private val tid get() = this.transaction?.version ?: -1
    private val localRedo: LocalRedo? get() = this.transaction?.localRedo


    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
        this.localRedo?.addInsertRecord(
            tid,
            this.cubeId,
            this.partitionId,
            ctx.keyInPartition,
            value,
            ctx.index)
    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
        // An aborted transaction logs a compensation record with undoTid and no undo values.
        if (this.transaction?.state == TransactionStatus.Aborted) {
            this.localRedo?.addCompensationRecord(
                this.tid,
                this.cubeId,
                this.partitionId,
                ctx.index,
                value,
                ctx.undoTid)
        } else if (!value.allValuesIsUndefined()) {
            // The context must hold undoValues before an update is reported; otherwise require
            // throws IllegalArgumentException, even when there is no local redo.
            require(ctx.undoValues != null)
            val undoValues = ctx.undoValues!!
            this.localRedo?.addUpdateRecord(
                this.tid,
                this.cubeId,
                this.partitionId,
                ctx.index,
                value,
                ctx.undoTid,
                undoValues)
        }
    }

    override fun onFlush() {
    }

    override fun onForcePartition() {
        this.localRedo?.flushSyncSlaves()
    }
}
