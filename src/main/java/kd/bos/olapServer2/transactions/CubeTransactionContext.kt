/*
 * Holds per-cube write state shared by that cube's transactions: the ids to roll back, a count of
 * active writers, and a latch flag.
 */
package kd.bos.olapServer2.transactions

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CubeTransactionContext {
    val rollbackTIDSet: RollbackTIDSet = RollbackTIDSet()
    val activeWriteTranCount: AtomicInteger = AtomicInteger(0)
    private val _isLocked: AtomicBoolean = AtomicBoolean(false)

    fun latch() {
        // Spins until the flag flips from false to true, sleeping 1 ms after each failed attempt.
        while (!_isLocked.compareAndSet(false, true)) Thread.sleep(1)
    }

    fun tryLatch() = _isLocked.compareAndSet(false, true)

    fun unlatch() {
        _isLocked.set(false)
    }
}
