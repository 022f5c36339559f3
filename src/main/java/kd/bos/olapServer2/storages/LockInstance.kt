package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.locks.Lock

/**
 * Unlocks once; a second close does nothing.
 */
internal class LockInstance(private val lock: Lock) : Closeable {
    private var _isClosed = false

    override fun close() {
        if (!_isClosed) {
            _isClosed = true
            lock.unlock()
        }
    }
}
