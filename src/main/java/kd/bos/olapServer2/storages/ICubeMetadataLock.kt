/*
 * Guards a cube's metadata by running a body under its read or write lock, or by handing a lock
 * out as a Closeable.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit

interface ICubeMetadataLock {
    val beings: Beings

    fun <T> enterWrite(updateBody: () -> T): T

    fun <T> enterRead(readBody: () -> T): T

    val writeLock: Closeable

    fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable

    val readLock: Closeable

    fun hasHolder(): Boolean

    fun tryGetReadLock(): Closeable?
}
