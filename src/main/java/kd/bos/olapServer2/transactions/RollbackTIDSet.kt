/*
 * Stores transaction ids marked for rollback. Adds and clears take a StampedLock write lock, and
 * contain takes none, so readLock and unLockRead let callers hold a read stamp around it.
 */
package kd.bos.olapServer2.transactions

import java.util.HashSet
import java.util.concurrent.locks.StampedLock

class RollbackTIDSet {
    private val rollbackTIDSet = HashSet<Long>()
    private val lock = StampedLock()

    fun contain(tid: Long) = rollbackTIDSet.contains(tid)

    fun add(tid: Long) {
        enterWrite {
            rollbackTIDSet.add(tid)
        }
    }

    /**
     * Returns the stamp that must be passed to unLockRead.
     */
    fun readLock() = lock.readLock()

    fun unLockRead(stamp: Long) = lock.unlockRead(stamp)

    fun clear() {
        enterWrite {
            rollbackTIDSet.clear()
        }
    }

    private fun enterWrite(body: () -> Unit) {
        val stamp = lock.writeLock()
        body()
        lock.unlockWrite(stamp)
    }
}
