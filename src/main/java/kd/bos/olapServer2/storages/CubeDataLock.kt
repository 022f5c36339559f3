/*
 * Guards cube data with a fair read-write lock for writers and times each acquire in command
 * statistics, while readers only bump an atomic counter that is released by closing their handle.
 * Writers use hasQueuedThreads to decide when to step aside, and callers probe notHasWriter and
 * notHasReader to see whether data is in use.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.tools.Res

class CubeDataLock : ICubeDataLock {
    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order, so a yielding writer
     * cannot jump back ahead of them.
     */
    private val lock = ReentrantReadWriteLock(true)
    private val readCounter = AtomicInteger()

    override val writeLock: Closeable
        get() {
            val writerLock = lock.writeLock()
            StandardCommandStatistics.executeAndReportTimeSpanState(CommandStatisticsItem.dataLockTimeSpan, null, writerLock::lock)
            return LockInstance(writerLock)
        }

    override fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable {
        val writerLock = lock.writeLock()
        val lockOk = StandardCommandStatistics.executeAndReportTimeSpanState(CommandStatisticsItem.dataLockTimeSpan, null) {
            writerLock.tryLock(
                timeout,
                unit
            )
        }
        // A timed-out acquire throws instead of returning, with the timeout in the message.
        if (!lockOk) throw Res.getRuntimeException(Res.CubeDataLockException_1, timeout)
        return LockInstance(writerLock)
    }

    override fun getReadLock(): Closeable {
        readCounter.incrementAndGet()
        return ReadCounterInstance(readCounter)
    }

    override fun notHasWriter(): Boolean {
        // True while no thread holds the write lock.
        return !lock.isWriteLocked()
    }

    override val hasQueuedThreads: Boolean
        get() = lock.hasQueuedThreads()

    override fun notHasReader(): Boolean {
        return readCounter.get() == 0
    }

    private class ReadCounterInstance(private val readCounter: AtomicInteger) : Closeable {
        private var _isClosed = false

        override fun close() {
            // The flag keeps repeated close calls from decrementing the counter more than once.
            if (!_isClosed) {
                readCounter.decrementAndGet()
                _isClosed = true
            }
        }

    }
}
