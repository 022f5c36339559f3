/*
 * Metadata transaction that takes a Closeable from the workspace's metadata write lock at
 * construction. Commit or rollback closes it, sets the final state and reports the version as
 * ended to the workspace's transaction manager.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

class MetadataTransaction(override val version: Long, private val cubeWorkspace: CubeWorkspace) : ITransaction {
    override val type: TransactionTypes
        get() = TransactionTypes.MetadataTransaction

    override val cubeName: String
        get() = cubeWorkspace.metadata.name

    override var state: TransactionStatus = TransactionStatus.Active
        private set

    private val _lock: Closeable = cubeWorkspace.metadataLock.writeLock

    /**
     * Measured in nanoseconds, so it is comparable only with other nanoTime readings, not with
     * wall-clock time.
     */
    override val startTime = System.nanoTime()

    override fun commit() {
        // A finished transaction throws here, so the lock is closed at most once.
        if (state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)
        _lock.close()
        state = TransactionStatus.Committed
        cubeWorkspace.transactionManager.endTransaction(version, true)
    }

    override fun rollback() {
        if (state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)
        _lock.close()
        state = TransactionStatus.Aborted
        // the rollback undoes nothing, so the commands stay in the log
        cubeWorkspace.transactionManager.endTransaction(version, true)
    }
}
