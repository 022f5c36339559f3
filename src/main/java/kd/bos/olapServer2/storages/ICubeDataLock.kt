/*
 * Hands out a cube's data read and write locks as Closeables, and reports whether readers, writers
 * or waiting threads exist.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit

interface ICubeDataLock {
    val writeLock: Closeable

    fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable

    fun getReadLock(): Closeable

    fun notHasWriter(): Boolean

    fun notHasReader(): Boolean

    val hasQueuedThreads: Boolean
}
