/*
 * Holds one cube's storage resources, creates them on first use and releases them together in
 * close. sharedResource and dataStorage are built lazily under a lock on the pool, behind volatile
 * fields. dataStorage is built from sharedResource, so reading dataStorage creates both.
 * inputRowList and zipInputRowList are cached after their first read, and both throw
 * ClosedChannelException once the pool is closed. rowCount and splitCount read and write the
 * shared main metadata. gc passes work to the zip task executor only after an input row list has
 * been built.
 */
package kd.bos.olapServer2.storages

import java.nio.channels.ClosedChannelException

import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.memoryMappedFiles.MutableRecyclableMapLong2Long
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap.NamedMinMutableBitmap
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor
import kd.bos.olapServer2.storages.gc.ZipInputRowList

class CubeResourcePool(
    val cube: Cube,
    private val bufferProvider: IByteBufferProvider,
    private val changeVersionManager: ChangeVersionManager) {

    /**
     * Volatile so that a reader on the unlocked fast path sees the instance published inside the
     * synchronized block.
     */
    @Volatile
    private var _sharedResource: CubeBigContainerResource? = null

    @Volatile
    private var _dataStorage: CubeDataStorage? = null

    val sharedResource: CubeBigContainerResource
        get() =
            _sharedResource
                ?: synchronized(this) {
                    // This check is repeated under the lock so that two threads that both passed
                    // the first null check create only one resource.
                    _sharedResource
                        ?: CubeBigContainerResource(bufferProvider,
                            cube.dimensions.count).also { _sharedResource = it }
                }

    val dataStorage: CubeDataStorage
        get() =
            _dataStorage ?: synchronized(this) {
                // Reading sharedResource here enters synchronized(this) again on the same monitor;
                // JVM monitors are reentrant, so this does not deadlock.
                _dataStorage ?: CubeDataStorage(this.cube,
                    sharedResource).also { _dataStorage = it }
            }

    internal val zipTaskExecutor: RuntimeZipTaskExecutor = RuntimeZipTaskExecutor()

    /**
     * The map is created only on the first tidMap read; clearTidMap and close test isInitialized
     * so that they never create it.
     */
    private val _tidMap = lazy { MutableRecyclableMapLong2Long(bufferProvider) }

    val tidMap: IMutableMapLong2Long
        get() = _tidMap.value

    fun clearTidMap() {
        val map = if (_tidMap.isInitialized()) _tidMap.value else return
        map.clear()
    }

    /*
     * itr 版本不能保持一直
     */
    private var _inputRowList: InputRowList? = null

    /*
     * itr 版本不能保持一直
     */
    val inputRowList: InputRowList
        get() {
            checkServiceStatus()

            val splitCount = this.splitCount

            var result = _inputRowList

            // The list is rebuilt when the stored split count differs from the cached list's; for
            // example, a list cached at splitCount 3 is replaced once the metadata holds 4.
            if (result == null || result.splitCount != splitCount) {

                result = this.dataStorage.createInputRowList(
                    this.changeVersionManager,
                    this.sharedResource.cubeMainMetadata
                )

                _inputRowList = result
            }

            return result
        }

    private fun checkServiceStatus() {

        if (this._isClosed) {
            throw ClosedChannelException()
        }
    }

    private var _zipInputRowList: ZipInputRowList? = null

    val zipInputRowList: ZipInputRowList
        get() {
            checkServiceStatus()
            // Built once per pool and then reused, and unlike inputRowList it is not rebuilt when
            // the split count changes.
            return _zipInputRowList ?: ZipInputRowList(cube, dataStorage).also { _zipInputRowList = it }
        }

    var rowCount: Long
        get() = this.sharedResource.cubeMainMetadata.rowCount
        set(value) {
            this.sharedResource.cubeMainMetadata.rowCount = value
        }

    var splitCount: Long
        get() = this.sharedResource.cubeMainMetadata.splitCount
        set(value) {
            this.sharedResource.cubeMainMetadata.splitCount = value
        }

    fun bind(event: MetadataEvent) {
        CubeMetadataBinding(this).bind(event)
    }

    /**
     * Deleting first means the returned bitmap starts empty under the same name.
     */
    fun recreateNamedMinBitmap(name: String): NamedMinMutableBitmap {
        this.dataStorage.deleteNamedMinBitmap(name)
        return this.dataStorage.createNamedMinBitmap(name)
    }

    fun deleteNamedMinBitmap(name: String) {
        this.dataStorage.deleteNamedMinBitmap(name)
    }

    fun gc(
        healthReports: HealthReportContainer,
        metadataLock: ICubeMetadataLock,
        dataLock: ICubeDataLock) {

        // Nothing is checked until inputRowList has been read at least once.
        if (this._inputRowList != null) {
            this.zipTaskExecutor.checkLastTask(
                healthReports,
                this,
                metadataLock,
                dataLock)
        }
    }

    @Volatile
    private var _isClosed: Boolean = false

    fun close() {

        // Returns without locking when already closed, and the check repeated under the lock lets
        // only one caller release the resources.
        if (this._isClosed) return

        synchronized(this) {
            if (this._isClosed) return

            // The flag is set before the release steps, so later inputRowList or zipInputRowList
            // reads throw even if a release step fails.
            this._isClosed = true

            val map = if (_tidMap.isInitialized()) _tidMap.value else null
            map?.delete()

            this.zipTaskExecutor.close()

            // Closed only if it was ever created; dataStorage is not closed here.
            this._sharedResource?.close()
        }
    }
}
