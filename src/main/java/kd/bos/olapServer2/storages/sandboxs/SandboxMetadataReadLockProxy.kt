package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer2.storages.ICubeMetadataLock
import kd.bos.olapServer2.tools.Res

/**
 * Takes and releases the source cubes' metadata read locks on one thread of its own, since a read
 * lock belongs to the thread that took it while a sandbox outlives the request that made it.
 */
internal class SandboxMetadataReadLockProxy : Closeable {
    private val executor = Executors.newSingleThreadExecutor(DefaultThreadFactory("sandboxMetadataLock-"))

    fun getReaderLock(lock: ICubeMetadataLock, timeout: Long, unit: TimeUnit): Closeable {
        val deadline = System.nanoTime() + unit.toNanos(timeout)
        val instance = executor.submit<Closeable?> {
            var readLock = lock.tryGetReadLock()
            while (readLock == null && System.nanoTime() < deadline) {
                Thread.sleep(10)
                readLock = lock.tryGetReadLock()
            }
            readLock
        }.get() ?: throw Res.getRuntimeException(Res.CubeDataLockException_1, timeout)
        return Closeable { executor.submit { instance.close() }.get() }
    }

    override fun close() {
        executor.shutdown()
        executor.awaitTermination(60, TimeUnit.SECONDS)
    }
}
