/*
 * Keeps a map from non-negative long keys to long values in two files, tid.index and tid.dat,
 * under one folder. All reads and writes go to a MutableSparseMapLong2Long built over those two
 * files. Clearing can throw away an oversized data file and start a fresh one while keeping the
 * index. Delete removes both files and then the folder.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.BigListFileProvider
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Provide functionality associated with tid map file.
 * tid map file has index and data two parts. Index file saves the segment offsets of a sparse long array
 * (65536 entries per segment). Data file saves the segments.
 */
class MutableRecyclableMapLong2Long(
    private val provider: IByteBufferProvider
    , private val relativePath: String
) : IMutableMapLong2Long {
    /**
     * Both metadata objects start at length zero.
     */
    private val indexMetadata: IArrayMetadata = VirtualArrayMetadata(0)
    private val indexRes: IDynamicByteBufferResource = MutableBigFullSegmentContainer(BigListFileProvider.create(provider, relativePath, tidFileName, tidIndexFileExt))

    private val dataMetadata: IArrayMetadata = VirtualArrayMetadata(0)
    private var dataRes: IDynamicByteBufferResource = MutableBigFullSegmentContainer(BigListFileProvider.create(provider, relativePath, tidFileName, tidDataFileExt))

    /**
     * Rebuilt by clear when the data file is replaced; the index metadata and index container are
     * shared with the new instance.
     */
    private var proxy: IMutableMapLong2Long = MutableSparseMapLong2Long(indexMetadata, indexRes, dataMetadata, dataRes)

    init {
        provider.createFolder(relativePath)
    }

    /**
     * Uses the default tidMap folder.
     */
    constructor(provider: IByteBufferProvider)
            : this(provider, tidMapFolder)

    override fun get(key: Long): Long = proxy.get(key)

    override fun set(key: Long, value: Long) {
        proxy[key] = value
    }

    override fun clear() {
        // The threshold is 1024*128*1024 = 134,217,728 bytes. Above it the proxy is flushed, the
        // data file is deleted and recreated, and a new proxy is built; otherwise the existing
        // data storage is kept.
        if (dataRes.contentBuffer.capacity > 1024 * 128 * 1024) {//128M
            (proxy as? Flushable)?.flush()
            provider.delete(Paths.get(relativePath, "$tidFileName.$tidDataFileExt").toString())
            dataRes = MutableBigFullSegmentContainer(BigListFileProvider.create(provider, relativePath, tidFileName, tidDataFileExt))
            proxy = MutableSparseMapLong2Long(indexMetadata, indexRes, dataMetadata, dataRes)
        }
        // In both cases the proxy then marks every index entry as empty.
        proxy.clear()
    }

    fun delete() {
        val idxFile = Paths.get(relativePath, "$tidFileName.$tidIndexFileExt").toString()
        provider.delete(idxFile)
        // Each file is checked after deletion, and a failure throws before the next file or the
        // folder is touched.
        if (provider.exist(idxFile))
            throw IllegalArgumentException("error,delete ${idxFile} failed")
        val datFile = Paths.get(relativePath, "$tidFileName.$tidDataFileExt").toString()
        provider.delete(datFile)
        if (provider.exist(datFile))
            throw IllegalArgumentException("error,delete ${datFile} failed")
        provider.delete(relativePath)
    }

    companion object {
        const val tidMapFolder = "tidMap"
        const val tidFileName = "tid"
        const val tidIndexFileExt = "index"
        const val tidDataFileExt = "dat"
        const val tidMapIndex = "$tidFileName.$tidIndexFileExt"
        const val tidMapData = "$tidFileName.$tidDataFileExt"
    }
}
