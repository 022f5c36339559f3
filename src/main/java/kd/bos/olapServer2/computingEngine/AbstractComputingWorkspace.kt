package kd.bos.olapServer2.computingEngine

import java.io.Closeable

import kd.bos.olapServer2.computingEngine.thread.TempCubeStorage
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube

/**
 * Owns the temporary cubes of one computation and hands out one resource container per thread. The cubes are
 * kept in memory, not in the resource pool.
 */
abstract class AbstractComputingWorkspace<T>(cube: Cube, resourcePool: ByteBufferResourcePool) : Closeable {
    protected val tempCubeStorage = TempCubeStorage(cube)

    protected abstract fun createThreadResource(): T

    fun createComputingResource(): T = createThreadResource()

    override fun close() {
        tempCubeStorage.close()
    }
}
