/*
 * Wraps one ReentrantReadWriteLock to guard cube metadata and hands out closeable handles. Callers
 * release a handle by closing it, or use enterRead or enterWrite to run a body while holding the
 * lock. Acquiring the blocking write lock first gives up the calling thread's read holds, because
 * this lock cannot upgrade a read hold to a write hold. Those read holds are taken back on close.
 * Handles from writeLock, readLock and tryGetReadLock call beings.active() both when they are
 * acquired and when they are released.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.tools.Res

internal class CubeMetadataLock : ICubeMetadataLock {
    private val lock = ReentrantReadWriteLock()


    private class WriterLockInstance
    //readCount: 多少个read lock step上来，我们需要还回去
        (
        private val rl: ReentrantReadWriteLock.ReadLock, private val wl: ReentrantReadWriteLock.WriteLock, private val readCount: Int, private val beings: Beings) : Closeable {
        init {
            beings.active()
        }

        private var _isClosed = false;
        // The _isClosed flag makes a second close a no-op, so locks are never unlocked twice.
        override fun close() {
            if (!_isClosed) {
                // The read holds are taken back while the write lock is still held, which is
                // allowed because this is a downgrade. As a result, no other writer can get in
                // before this thread is reading again.
                repeat(readCount) {
                    this.rl.lock()
                }
                this.wl.unlock()
                this._isClosed = true
                this.beings.active()
            }
        }
    }

    private class ReaderLockInstance(private val lock: Lock, private val beings: Beings) : Closeable {
        init {
            beings.active()
        }

        private var _isClosed = false;
        override fun close() {
            if (!_isClosed) {
                lock.unlock()
                _isClosed = true
                beings.active()
            }
        }
    }

    override val beings: Beings = Beings()

    override fun <T> enterWrite(updateBody: () -> T): T {
        this.writeLock.use {
            return updateBody()
        }
    }

    override fun <T> enterRead(readBody: () -> T): T {
        this.readLock.use {
            return readBody()
        }
    }

    //先释放当前线程持有的读锁，再获取写锁
    override val writeLock: Closeable get() {
        // Waiting time is reported to the command statistics. If the thread already holds the
        // write lock, its read holds stay in place and the write lock is simply taken again. For
        // example, a thread holding 2 read holds and no write hold releases both, locks the write
        // lock, and gets the 2 read holds back on close.
        return StandardCommandStatistics.executeAndReportTimeSpanState(CommandStatisticsItem.metadataLockTimeSpan, CommandStatisticsItem.waitingMetadataLock) {
            val rl = lock.readLock()
            val readCount = when (lock.writeHoldCount) {
                0 -> lock.readHoldCount
                else -> 0
            }
            repeat(readCount) {
                rl.unlock()
            }
            val wl = lock.writeLock();
            wl.lock()
            WriterLockInstance(rl, wl, readCount, beings)
        }
    }

    override fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable {
        val lock = this.lock.writeLock()
        // Waits at most the given timeout, otherwise throws with that timeout value.
        if (lock.tryLock(timeout, unit)) {
            return LockInstance(lock)
        }
        throw Res.getRuntimeException(Res.CubeDataLockException_1, timeout)
    }

    override val readLock: Closeable get() {
        val lock = lock.readLock()
        // Only the blocking wait is timed; the handle is created afterwards.
        StandardCommandStatistics.executeAndReportTimeSpanState(CommandStatisticsItem.metadataLockTimeSpan, CommandStatisticsItem.waitingMetadataLock) {
            lock.lock()
        }
        return ReaderLockInstance(lock, beings)
    }

    override fun hasHolder(): Boolean {
        // True while any thread holds a read or write hold, not only the calling thread.
        return lock.readLockCount > 0 || lock.isWriteLocked
    }

    override fun tryGetReadLock(): Closeable? {
        val lock = lock.readLock()
        // Does not block; returns null when the read lock cannot be taken at once.
        if (lock.tryLock()) {
            return ReaderLockInstance(lock, beings)
        }
        return null
    }
}
