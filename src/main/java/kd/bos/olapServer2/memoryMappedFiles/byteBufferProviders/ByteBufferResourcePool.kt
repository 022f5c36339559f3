package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.Closeable
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.common.OlapConfigItem

/**
 * Temporary memory-mapped files (in a folder of the system's temp folder) for computing and sandboxes. A closed resource goes
 * back to the pool (cleared) and is handed out again; idle ones are deleted after
 * resourceTimeout seconds, or at once when the idle bytes would pass maxBytesCount, but at least
 * minCachedResourcesCount stay cached.
 */
class ByteBufferResourcePool : Closeable {
    private val rootPath = File(System.getProperty("java.io.tmpdir"), "olapServer2-${UUID.randomUUID()}")
    private val _idle = ArrayDeque<PooledResource>()
    private val _fileNumber = AtomicLong()

    fun create(): PooledResource {
        synchronized(_idle) {
            removeTimeout()
            _idle.removeLastOrNull()?.let { return it }
        }
        val file = File(rootPath, "temp${_fileNumber.incrementAndGet()}.tmp")
        file.parentFile?.mkdirs()
        return PooledResource(file)
    }

    private fun removeTimeout() {
        val deadline = System.currentTimeMillis() - resourceTimeoutConfigItem.value * 1000L
        while (_idle.size > minCachedResourcesCountConfigItem.value && _idle.first().returnedTime < deadline) {
            _idle.removeFirst().delete()
        }
    }

    private fun giveBack(resource: PooledResource) {
        resource.contentBuffer.clearData()
        synchronized(_idle) {
            val idleBytes = _idle.sumOf { it.contentBuffer.capacity }
            if (_idle.size < minCachedResourcesCountConfigItem.value
                || idleBytes + resource.contentBuffer.capacity <= maxBytesCountConfigItem.value) {
                resource.returnedTime = System.currentTimeMillis()
                _idle.addLast(resource)
                return
            }
        }
        resource.delete()
    }

    override fun close() {
        synchronized(_idle) {
            while (_idle.isNotEmpty()) _idle.removeFirst().delete()
        }
        rootPath.delete()
    }

    /**
     * A temporary growable buffer; close hands it back to the pool.
     */
    inner class PooledResource internal constructor(private val file: File) : IDynamicByteBufferResource, Closeable {
        private val res = FileByteBufferResource(file, false)
        internal var returnedTime = 0L

        override val contentBuffer: IByteBuffer
            get() = res.contentBuffer

        override fun resize(newSize: Long): IByteBuffer = res.resize(newSize)

        override fun close() {
            giveBack(this)
        }

        internal fun delete() {
            res.close()
            file.delete()
        }
    }

    companion object {
        val resourceTimeoutConfigItem = OlapConfigItem.OlapConfigLongTypeItem("resourceTimeout", 300, 1, Long.MAX_VALUE)
        val maxBytesCountConfigItem = OlapConfigItem.OlapConfigLongTypeItem("maxBytesCount", 1L shl 30, 0, Long.MAX_VALUE)
        val minCachedResourcesCountConfigItem = OlapConfigItem.OlapConfigIntTypeItem("minCachedResourcesCount", 2, 0, Int.MAX_VALUE)
    }
}
