/*
 * Typed as a write transaction, it takes a Closeable from the workspace's metadata read lock when
 * built. Commit or rollback closes it, sets the final state and tells the workspace's transaction
 * manager that this version has ended.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

class FakeWriteTransaction(override val version: Long, private val cubeWorkspace: CubeWorkspace) : ITransaction {
	override val type: TransactionTypes
		get() = TransactionTypes.WriteTransaction

	override val cubeName: String
		get() = cubeWorkspace.metadata.name

	override var state: TransactionStatus = TransactionStatus.Active
		private set

	/**
	 * Obtained at construction and closed once, by whichever of commit or rollback runs first.
	 */
	private val _lock: Closeable = cubeWorkspace.metadataLock.readLock

	override val startTime = System.currentTimeMillis()

	override fun commit() {
		// Commit and rollback both require Active, so a second call throws before the lock is
		// closed again.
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
