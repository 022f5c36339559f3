package kd.bos.olapServer2.storages.gc

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.CubeResourcePool
import kd.bos.olapServer2.storages.ICubeDataLock
import kd.bos.olapServer2.storages.ICubeMetadataLock

/**
 * Zips the full segments of unzipped rows of one resource pool in the background, one segment per
 * task, and raises the pool's split count after each.
 */
internal class RuntimeZipTaskExecutor : ZipTaskExecutor<RuntimeZipTaskExecutor.ZipTaskContext>() {

    class ZipTaskContext(
        val healthReports: HealthReportContainer,
        val resourcePool: CubeResourcePool,
        val metadataLock: ICubeMetadataLock,
        val dataLock: ICubeDataLock
    )

    /**
     * Submits the segments left unzipped, for example by a writer that stopped before submitting.
     */
    fun checkLastTask(healthReports: HealthReportContainer, pool: CubeResourcePool, metadataLock: ICubeMetadataLock, dataLock: ICubeDataLock) {
        val count = (pool.rowCount - pool.splitCount) shr 16
        if (count > 0 && !isClosed) {
            submit(ZipTaskContext(healthReports, pool, metadataLock, dataLock), count)
        }
    }

    override fun onSubmit(context: ZipTaskContext, oldTaskCount: Long, newTaskCount: Long) {
    }

    override fun runCore(context: ZipTaskContext, runLock: Lock) {
        runLock.withLock {
            val pool = context.resourcePool
            // The metadata must not change while a segment is zipped.
            val metadataLock = waitFor { context.metadataLock.tryGetReadLock() } ?: return
            metadataLock.use {
                val splitCount = pool.splitCount
                val rowCount = pool.rowCount
                if (rowCount - splitCount < SegmentSize) return
                pool.zipInputRowList.zipSegment(splitCount, rowCount)
                // Raised while no writer holds rows of the old split; the pool then builds a new list.
                val writeLock = waitFor { tryGetWriteLock(context.dataLock) } ?: return
                writeLock.use { pool.splitCount = splitCount + SegmentSize }
                // Queries that began before hold the old split and may still read the unzipped rows.
                waitFor { if (context.dataLock.notHasReader()) Unit else null } ?: return
                pool.zipInputRowList.releaseSegment(splitCount, rowCount)
            }
        }
    }

    private fun tryGetWriteLock(dataLock: ICubeDataLock): Closeable? =
        try {
            dataLock.getWriteLock(10, TimeUnit.MILLISECONDS)
        } catch (ex: RuntimeException) {
            null
        }

    /**
     * Retries until get gives a value, or null once the executor is closed.
     */
    private inline fun <T : Any> waitFor(get: () -> T?): T? {
        while (!isClosed) {
            get()?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    override fun onError(context: ZipTaskContext, ex: Throwable) {
        context.healthReports.commit(HealthReport("zip-${context.resourcePool.cube.name}-${System.currentTimeMillis()}",
            context.resourcePool.cube.name, ex.message ?: ex.toString(), HealthReportLevel.Error, PrivilegeType.None.code))
    }

    private companion object {
        const val SegmentSize = 0x10000L
    }
}
