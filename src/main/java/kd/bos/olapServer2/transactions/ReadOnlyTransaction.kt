/*
 * Read-only transaction on one cube that takes a Closeable from the metadata read lock when built
 * and closes it on commit or rollback. Unlike the metadata and fake write transactions, it reports
 * version -1 and does not notify the transaction manager.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

class ReadOnlyTransaction(private val cubeWorkspace: CubeWorkspace) : ITransaction {
    override val type: TransactionTypes
        get() = TransactionTypes.ReadOnlyTransaction

    override val cubeName: String
        get() = cubeWorkspace.metadata.name

    override var state: TransactionStatus = TransactionStatus.Active
        private set

    override val version: Long
        get() = -1

    private val _lock: Closeable = cubeWorkspace.metadataLock.readLock

    override val startTime = System.nanoTime()

    override fun commit() {
        // Only an Active transaction may end; a second commit or rollback throws, so the lock is
        // closed once.
        if (state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)
        _lock.close()
        state = TransactionStatus.Committed
    }

    override fun rollback() {
        if (state != TransactionStatus.Active)
            throw Res.getRuntimeException(Res.transactionManagerException_2)
        _lock.close()
        state = TransactionStatus.Aborted
    }
}
