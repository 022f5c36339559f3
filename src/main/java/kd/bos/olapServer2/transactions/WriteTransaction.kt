/*
 * Runs one write transaction on a cube and ends it by commit or rollback, each allowed only while
 * the state is Active. Construction counts it in the cube's and the master's active-writer
 * counters and logs an Active record unless it exists only for rollback. Commit logs Committed and
 * flushes to slaves, closes the metadata lock, ends it in the transaction manager and drops both
 * counters. Rollback replays redo records backward through UndoRecordIterator into
 * TransationRollbackExecutor. When the master counter drops to zero, a checkpoint is attempted.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.replication.LocalRedo
import kd.bos.olapServer2.replication.RedoType
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.getCurrentTime
import kd.bos.olapServer2.tools.Res

class WriteTransaction(
        override val version: Long,
        private val cubeWorkspace: CubeWorkspace,
        private val cubeTransactionContext: CubeTransactionContext,
        master: ReplicationMaster,
        is4Rollback: Boolean = false) : ITransaction {
    override val type: TransactionTypes
        get() = TransactionTypes.WriteTransaction
    override val cubeName: String
        get() = cubeWorkspace.metadata.name
    private var _state = TransactionStatus.Active
    override val state: TransactionStatus
        get() = _state
    /**
     * Closed exactly once, by commit or rollback.
     */
    private val _lock: Closeable = cubeWorkspace.metadataLock.readLock
    private val _startTime = System.nanoTime()
    override val startTime: Long
        get() = _startTime
    private val masterTransactionContext = master.transactionContext
    val localRedo: LocalRedo
    init {
        // The increment is latched so tryClearTidMap, which rechecks the count under the same
        // latch, cannot clear while a writer is joining.
        cubeTransactionContext.latch()
        cubeTransactionContext.activeWriteTranCount.incrementAndGet()
        cubeTransactionContext.unlatch()
        masterTransactionContext.activeWriteTranCount.incrementAndGet()
        localRedo = LocalRedo(master)
        // Rollback-only transactions log no Active record.
        if(!is4Rollback)
            localRedo.addTranStatusRecord(version, cubeWorkspace.cubeId, TransactionStatus.Active)
    }
    private fun tryClearTidMap(){
        // Cheap exit without latching: clearing happens only while this transaction is the sole
        // active writer, since its own count is still included.
        if(cubeTransactionContext.activeWriteTranCount.get() != 1)
            return
        // If the latch is busy, clearing is skipped rather than waited for; the count is re-read
        // under the latch because another writer may have joined.
        if(cubeTransactionContext.tryLatch()){
            if(cubeTransactionContext.activeWriteTranCount.get() == 1){
                cubeTransactionContext.rollbackTIDSet.clear()
                cubeWorkspace.clearTidMap()
            }
            cubeTransactionContext.unlatch()
        }
    }
    override fun commit() {
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)
        tryClearTidMap()
        localRedo.addTranStatusRecord(version, cubeWorkspace.cubeId, TransactionStatus.Committed)
        // The Committed record reaches slaves before the lock is closed and the state changes.
        localRedo.flushSyncSlaves()
        _lock.close()
        _state = TransactionStatus.Committed
        cubeWorkspace.transactionManager.endTransaction(version, true)
        cubeTransactionContext.activeWriteTranCount.decrementAndGet()
        // A result of 0 means no write transaction remains on the master.
        if(masterTransactionContext.activeWriteTranCount.decrementAndGet() == 0)
            masterTransactionContext.tryCheckPoint()
    }
    override fun rollback() {
        if (_state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)
        try {
            // Set first, so a later commit or rollback throws even if this rollback fails.
            _state = TransactionStatus.Aborted
            localRedo.flushSyncSlaves()
            // Added before the undo run so the executor sees this version among the rolled-back
            // ids.
            cubeTransactionContext.rollbackTIDSet.add(version)
            // Scans from the checkpoint to the current LSN. For this cube it keeps every record of
            // this transaction plus INSERT, UPDATE and Compensation records of any transaction;
            // other cubes' records and other types from other transactions are dropped.
            val undoIterator = UndoRecordIterator(masterTransactionContext.redoPath, masterTransactionContext.checkPointLsn, masterTransactionContext.currentLsn) { record, _ ->
                when {
                    record.cubeId != cubeWorkspace.cubeId -> null
                    record.tid == version || record.redoType == RedoType.INSERT || record.redoType == RedoType.UPDATE || record.redoType == RedoType.Compensation -> record
                    else -> null
                }
            }
            val transationRollbackExecutor = TransationRollbackExecutor(
                    cubeWorkspace,
                    this,
                    undoIterator,
                    cubeTransactionContext.rollbackTIDSet)
            transationRollbackExecutor.execute()
            localRedo.addTranStatusRecord(version, cubeWorkspace.cubeId, TransactionStatus.Aborted)
            localRedo.flushSyncSlaves()//flush回退日志
            tryClearTidMap()
        } catch (ex: Exception){
            // The failure is stored as an error-level health report, then rethrown.
            cubeWorkspace.healthReports.commit(HealthReport("rollback-"+getCurrentTime(),cubeName,ex.message?:"rollback error",HealthReportLevel.Error,PrivilegeType.Write.code))
            throw ex
        }
        finally {
            // The lock and both counters are released even when the rollback fails; the undone commands are not logged.
            _lock.close()
            // false marks the end as a rollback, where commit passes true.
            cubeWorkspace.transactionManager.endTransaction(version, false)
            cubeTransactionContext.activeWriteTranCount.decrementAndGet()
            if(masterTransactionContext.activeWriteTranCount.decrementAndGet() == 0)
                masterTransactionContext.tryCheckPoint()
        }
    }
}
