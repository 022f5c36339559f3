package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.IValidListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ValidListMetadata
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.BigListFileProvider
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.FileByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.CubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.ICubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableDynamicSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.MutableDynamicSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.MutableFixedSegmentContainer

/**
 * The memory-mapped files of one partition folder:
 * - cube.control: row and split counts and the metadata of the key lists;
 * - keys/: the key hash map (bucket, entry), the unzipped keys (unzipIndex, unzip: 65536 rows a
 *   segment), the zipped key columns (zipIndex, zip) and uuid.map, the metadata of each zipped
 *   column and member bitmap by global id;
 * - index/: the member bitmaps (bitmapIndex, bitmap);
 * - bitmaps/name/: a named bitmap;
 * - measureGlobalID/measure.key, measure.dat: a long per row of a measure, and its larger values.
 */
class CubeBigContainerResource(private val bufferProvider: IByteBufferProvider, val dimensionCount: Int) : Closeable {

    private fun file(name: String): FileByteBufferResource = bufferProvider.create(name, false)

    val controlHeadBuffer: IByteBuffer = file("cube.control").open(CubeMainMetadata.cubeControlItems)

    val cubeMainMetadata: ICubeMainMetadata = CubeMainMetadata(controlHeadBuffer)

    val bucketsContainer: IDynamicByteBufferResource = file("keys/bucket.dat")

    val entitiesContainer: IDynamicByteBufferResource = file("keys/entry.dat")

    val mainUnzipKeyMetadata: IValidListMetadata = ValidListMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.mainUnzipKeyFields)

    val mainUnzipKeyContainer: IDynamicByteBufferResource = file("keys/unzipIndex.dat")

    private val mainUnzipDataResource = file("keys/unzip.dat")

    val mainUnzipDataContainer: IMutableFixedSegmentContainer = MutableFixedSegmentContainer(mainUnzipDataResource, 4L * dimensionCount shl 16)

    /**
     * Drops every unzipped row and gives the container again for rows of dimensionCount keys.
     */
    fun resetMainUnzipData(dimensionCount: Int): IMutableFixedSegmentContainer {
        // The head of a fixed segment container: the allotted segment count and the free list.
        val buffer = mainUnzipDataResource.contentBuffer
        if (buffer.capacity >= 16) buffer.fill(0, 16, 0)
        return MutableFixedSegmentContainer(mainUnzipDataResource, 4L * dimensionCount shl 16)
    }

    val mainZipKeyContainer: IMutableDynamicSegmentContainer = MutableDynamicSegmentContainer(file("keys/zipIndex.dat"))

    val mainZipDataContainer: IMutableDynamicSegmentContainer = MutableDynamicSegmentContainer(file("keys/zip.dat"))

    val uuidMap = UuidMetadataMap(file("keys/uuid.map"))

    val indexKeyContainer: IMutableDynamicSegmentContainer = MutableDynamicSegmentContainer(file("index/bitmapIndex.dat"))

    val indexDataContainer: IMutableDynamicSegmentContainer = MutableDynamicSegmentContainer(file("index/bitmap.dat"))

    private val _measureContainers = ConcurrentHashMap<UUID, Pair<MutableBigFullSegmentContainer, MutableDynamicSegmentContainer>>()

    /**
     * The long per row of the measure, and the heap of its values that do not fit a long.
     */
    fun getMeasureContainer(measureGlobalID: UUID): Pair<MutableBigFullSegmentContainer, MutableDynamicSegmentContainer> =
        _measureContainers.computeIfAbsent(measureGlobalID) {
            val folder = it.toString()
            val slots = MutableBigFullSegmentContainer(BigListFileProvider.create(bufferProvider, folder, "measure", "key"))
            // A measure added to a cube with rows holds null (slot 0) in those rows.
            slots.resize(cubeMainMetadata.rowCount shl 3)
            Pair(slots, MutableDynamicSegmentContainer(MutableBigFullSegmentContainer(BigListFileProvider.create(bufferProvider, folder, "measure", "dat"))))
        }

    private val _singleBitmaps = HashMap<String, SingleBitmapContainer>()

    @Synchronized
    fun getOrCreateSingleBitmapContainer(name: String): SingleBitmapContainer =
        _singleBitmaps.getOrPut(name) { SingleBitmapContainer("bitmaps/$name") }

    @Synchronized
    fun deleteSingleBitmapContainer(name: String) {
        _singleBitmaps.remove(name)?.close()
        bufferProvider.delete("bitmaps/$name")
    }

    /**
     * A bitmap in a folder of its own; its files are made when first used.
     */
    inner class SingleBitmapContainer(private val folder: String) : Closeable {
        val isExist: Boolean
            get() = bufferProvider.exist(folder)

        private val _segments = lazy { file("$folder/segments.dat") }
        private val _data = lazy { file("$folder/data.dat") }

        val byteResource: IDynamicByteBufferResource
            get() {
                // The head is opened first, so the content starts behind it.
                metadata
                return _segments.value
            }

        val metadata: IListMetadata by lazy { ListMetadata<Long>(_segments.value.open(segmentsHead), segmentsHead) }

        val data: IMutableDynamicSegmentContainer by lazy { MutableDynamicSegmentContainer(_data.value) }

        override fun close() {
            if (_segments.isInitialized()) _segments.value.close()
            if (_data.isInitialized()) _data.value.close()
        }
    }

    override fun close() {
        (bufferProvider as? Closeable)?.close()
    }

    /**
     * The metadata pairs by global id: a record of 32 bytes (the id, a list count and an offset)
     * each, behind an 8-byte record count.
     */
    class UuidMetadataMap(private val res: IDynamicByteBufferResource) {
        private val _indexes = HashMap<UUID, Long>()

        init {
            val buffer = res.contentBuffer
            val count = if (buffer.capacity < 8) 0L else buffer.getLong(0)
            for (i in 0 until count) {
                val position = 8 + i * RecordSize
                _indexes[UUID(buffer.getLong(position), buffer.getLong(position + 8))] = position
            }
        }

        @Synchronized
        fun tryGetMetadata(uuid: UUID): Pair<IListMetadata, IOffsetMetadata>? {
            val position = _indexes[uuid] ?: return null
            return Pair(CountField(position + 16), OffsetField(position + 24))
        }

        @Synchronized
        fun getOrAddMetadata(uuid: UUID): Pair<IListMetadata, IOffsetMetadata> {
            tryGetMetadata(uuid)?.let { return it }
            var buffer = res.contentBuffer
            val count = if (buffer.capacity < 8) 0L else buffer.getLong(0)
            val position = 8 + count * RecordSize
            if (buffer.capacity < position + RecordSize) buffer = res.resize(position + RecordSize)
            buffer.putLong(position, uuid.mostSignificantBits)
            buffer.putLong(position + 8, uuid.leastSignificantBits)
            buffer.putLong(position + 16, 0L)
            buffer.putLong(position + 24, 0L)
            buffer.putLong(0, count + 1)
            _indexes[uuid] = position
            return Pair(CountField(position + 16), OffsetField(position + 24))
        }

        private inner class CountField(private val position: Long) : IListMetadata {
            override var count: Long
                get() = res.contentBuffer.getLong(position)
                set(value) = res.contentBuffer.putLong(position, value)
        }

        private inner class OffsetField(private val position: Long) : IOffsetMetadata {
            override var offset: Long
                get() = res.contentBuffer.getLong(position)
                set(value) = res.contentBuffer.putLong(position, value)
        }

        private companion object {
            const val RecordSize = 32L
        }
    }

    private companion object {
        val segmentsHead = ListMetadata.ListHeadFieldCollection(HeadFieldCollectionBuilder.build("olapServer2 Single Bitmap"))
    }
}
