/*
 * Keeps one cube's metadata, metadata storage and resource pool under a single directory, and
 * replaces the pool when the metadata changes. Data storage, input rows, the tid map and the row
 * count are read through whichever pool is current. The fields are volatile so that other threads
 * see a replaced pool. Every pool this workspace builds shares one ChangeVersionManager.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer.dataAdapter.IPartitionWriteAdapter
import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.storages.writers.PartitionWriteAdapter

abstract class AbstractCubeWorkspace(
    _metadata: Cube,
    private val path: String
) {
    @Volatile
    private var _metadata: Cube
    val dataLock: ICubeDataLock = CubeDataLock()
    private val _changeVersionManager = ChangeVersionManager()

    @Volatile
    var resourcePool: CubeResourcePool
        private set

    @Volatile
    private var _metadataStorage: CubeMetadataStorage
    val dataStorage: CubeDataStorage
        get() = resourcePool.dataStorage

    fun createPartitionWriteAdapter(): IPartitionWriteAdapter {
        // The adapter gets the pool and metadata that are current at this call, so a later
        // onMetadataUpdated does not reach it.
        return PartitionWriteAdapter(BackupConstant.getPartitionKey(this), _metadata, resourcePool)
    }

    val metadataStorage: CubeMetadataStorage
        get() = _metadataStorage
    val metadata: Cube
        get() = _metadata
    val inputRowList: InputRowList
        get() = resourcePool.inputRowList
    val tidMap: IMutableMapLong2Long
        get() = resourcePool.tidMap
    val rowCount: Long
        get() = resourcePool.rowCount

    fun onMetadataUpdated(newMetadata: Cube) {
        require(newMetadata.name == _metadata.name)
        // The new pool and storage are built before the old pool is closed, so a failed build
        // leaves the old pool and metadata in use.
        val resourcePool = CubeResourcePool(
            newMetadata,
            DefaultByteBufferProvider(path),
            _changeVersionManager
        )
        val metadataStorage = CubeMetadataStorage(resourcePool, path)
        _metadata = newMetadata
        this.resourcePool.close()
        // The version is bumped through the manager shared with the new pool. This happens after
        // the old pool is closed and before the new pool is assigned.
        _changeVersionManager.updateChangeVersion()
        this.resourcePool = resourcePool
        _metadataStorage = metadataStorage
    }

    fun clearTidMap() {
        resourcePool.clearTidMap()
    }

    fun gc(healthReports: HealthReportContainer, metadataLock: ICubeMetadataLock) {
        resourcePool.gc(healthReports, metadataLock, this.dataLock)
    }

    fun close() {
        // Takes the write side of dataLock, so the pool is closed only while no other holder of
        // the data lock is inside.
        dataLock.writeLock.use { resourcePool.close() }
    }

    /**
     * @param _metadata   初始使用的元数据
     * @param path        数据存放的目录
     */
    init {
        // Runs after the property initializers above, so _changeVersionManager already exists when
        // the first pool is built.
        this._metadata = _metadata
        resourcePool = CubeResourcePool(
            _metadata,
            DefaultByteBufferProvider(path),
            _changeVersionManager
        )
        _metadataStorage = CubeMetadataStorage(resourcePool, path)
    }
}
