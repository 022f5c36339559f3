/*
 * Builds container-backed collections for one cube from the shared resource: named and per-member
 * bitmaps, per-dimension key columns, the key hash map, and per-measure value lists. Rows below
 * splitCount are kept as one run-length column per dimension, and rows from splitCount up to
 * rowCount as one unzipped list of whole keys; split wrappers join the two ranges under one index
 * space. addDimension and dropDimension change every key's width, and both finish through
 * rebuildKeys. rebuildKeys rewrites the unzipped rows and rebuilds the hash map over the reshaped
 * keys.
 */
package kd.bos.olapServer2.storages

import java.util.UUID

import kd.bos.olapServer2.collections.CombinedImmutableListDimensionKeys
import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.collections.SplitImmutableListInt
import kd.bos.olapServer2.collections.SplitMutableList
import kd.bos.olapServer2.collections.SplitQueryBitmap
import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.ImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.MutableListEntry
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.ImmutableListAny
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListAny
import kd.bos.olapServer2.memoryMappedFiles.containers.CubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.ICubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.IMinMutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MinMutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MinQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MutableListSegmentInfo
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.VirtualQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap.NamedMinMutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.ImmutableStandardListInt
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinImmutableListByteOffset
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinImmutableListLargeByteOffset
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListByteOffset
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListLargeByteOffset
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3.ImmutableRunLengthListInt
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3.MutableRunLengthListInt
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.OrQueryBitmap

/**
 * Holds no state besides the cube and the shared resource, so each factory call makes fresh
 * wrappers over the same containers.
 */
class CubeDataStorage(private val cube: Cube, private val sharedRes: CubeBigContainerResource) {

    /**
     * Gets the container for this name, creating it if needed, and wraps its segment metadata and
     * data as a mutable bitmap.
     */
    fun createNamedMinBitmap(name: String): NamedMinMutableBitmap =
        with(sharedRes.getOrCreateSingleBitmapContainer(name)) {
            val segmentInfoList = MutableListSegmentInfo(metadata, byteResource)
            return NamedMinMutableBitmap(MinMutableBitmap(segmentInfoList, data))
        }

    fun deleteNamedMinBitmap(name: String) {
        sharedRes.deleteSingleBitmapContainer(name)
    }

    fun createNamedQueryBitmap(name: String): IQueryBitmap =
        MinQueryBitmap.create(sharedRes, name)

    /**
     * The key map and the values list are both sized by the metadata's rowCount, so they cover the
     * same rows.
     */
    fun createInputRowList(changeVersionManager: ChangeVersionManager, cubeMainMetadata: ICubeMainMetadata): InputRowList =
        with(cubeMainMetadata) {
            InputRowList(createDimensionKeysMap(splitCount, rowCount), createValuesList(rowCount), changeVersionManager,
                splitCount, cubeMainMetadata)
        }

    /**
     * The hash map gets its bucket array and entry list from control-head fields, and the keys
     * list defines which key each row index has.
     */
    fun createDimensionKeysMap(splitCount: Long, rowCount: Long): IMutableIndexMap<IDimensionKeys> =
        DimensionKeysIndexMap(createBuckets(), createEntries(), createKeys(splitCount, rowCount), DefaultEqualityComparer)

    private fun createBuckets(): IMutableArrayLong {
        val metadata = ArrayMetadata(sharedRes.controlHeadBuffer, CubeMainMetadata.cubeControlItems.dataBucketFields)
        return MutableArrayLong(metadata, sharedRes.bucketsContainer)
    }

    private fun createEntries(): IMutableListHashMapEntry<HashMapEntry> {
        val metadata = ListMetadata<HashMapEntry>(sharedRes.controlHeadBuffer, CubeMainMetadata.cubeControlItems.dataEntryFields)
        return MutableListEntry(metadata, sharedRes.entitiesContainer)
    }

    private fun createKeys(splitCount: Long, rowCount: Long): IMutableList<IDimensionKeys> {
        val unzipListIntArray = createUnzipMutableListDimensionKeys(rowCount)
        // With splitCount 0 there are no zipped rows, and every key comes from the unzipped list.
        if (splitCount > 0) {
            // Rows before splitCount come from the run-length columns, the rest from the unzipped list
            return SplitMutableList(
                CombinedImmutableListDimensionKeys(Array(cube.dimensions.count) {
                    // Builds one run-length column per dimension, in cube.dimensions order.
                    createZipImmutableListInt(cube.dimensions[it], splitCount)
                }), unzipListIntArray)
        }
        return unzipListIntArray
    }

    /**
     * Each row holds cube.dimensions.count ints, and the count is fixed at rowCount by
     * VirtualListMetadata.
     */
    fun createUnzipMutableListDimensionKeys(rowCount: Long): MinMutableListDimensionKeys = with(sharedRes) {
        return MinMutableListDimensionKeys(cube.dimensions.count,
            MinMutableListLargeByteOffset(mainUnzipKeyMetadata, mainUnzipKeyContainer),
            VirtualListMetadata(rowCount), mainUnzipDataContainer)
    }

    private fun createUnzipImmutableListInt(dimension: Dimension, rowCount: Long): IImmutableListInt =
        with(sharedRes) {
            // Reads a single dimension from the unzipped rows by taking dimension.position inside
            // each row of dimensionCount ints.
            return ImmutableStandardListInt(
                MinImmutableListLargeByteOffset(mainUnzipKeyMetadata, mainUnzipKeyContainer),
                mainUnzipDataContainer.immutableObject, dimension.position, dimensionCount, rowCount)
        }

    private fun createZipImmutableListInt(dimension: Dimension, splitCount: Long): IImmutableListInt =
        with(sharedRes) {
            require(splitCount > 0)
            // Throws when no column is registered for this dimension's globalID. A column is only
            // registered by createZipMutableListInt. The returned offset locates this column's
            // data inside mainZipKeyContainer.
            val (metadata, offset) = uuidMap.tryGetMetadata(dimension.globalID) ?: throw RuntimeException()
            return ImmutableRunLengthListInt(
                MinImmutableListByteOffset(
                    metadata,
                    ContainerByteBufferResource(mainZipKeyContainer, offset)),
                mainZipDataContainer.immutableObject, splitCount)
        }

    fun createZipMutableListInt(dimension: Dimension): MutableRunLengthListInt =
        with(sharedRes) {
            // Registers the dimension's column if it is absent, so addDimension can create a new
            // one.
            val (metadata, offset) = uuidMap.getOrAddMetadata(dimension.globalID)
            return MutableRunLengthListInt(
                MinMutableListByteOffset(
                    metadata,
                    ContainerByteBufferResource(mainZipKeyContainer, offset)),
                mainZipDataContainer)
        }

    fun createImmutableListInt(dimension: Dimension, splitCount: Long, rowCount: Long): IImmutableListInt =
        if (splitCount > 0) {
            SplitImmutableListInt(createZipImmutableListInt(dimension, splitCount),
                createUnzipImmutableListInt(dimension, rowCount))
        } else {
            createUnzipImmutableListInt(dimension, rowCount)
        }

    fun createMutableBitmap(memberUUID: UUID): IMinMutableBitmap =
        MinMutableBitmap.create(sharedRes, memberUUID)

    fun createQueryBitmap(memberUUID: UUID): IQueryBitmap =
        MinQueryBitmap.create(sharedRes, memberUUID)

    fun createQueryBitmap(dimension: Dimension, members: Array<Member>,
                          splitCount: Long, rowCount: Long): IQueryBitmap {
        // The whitelist holds each requested member's position. secondBitmap selects a row when
        // its key column value is in that set.
        val queryMap = NumberSetFilter(64)
        members.forEach {
            queryMap.add(it.position)
        }
        val secondBitmap = VirtualQueryBitmap(
            createImmutableListInt(dimension, splitCount, rowCount),
            queryMap.whiteListFilter)
        // With a split and 1 to 6 members, zipped rows use the stored per-member bitmaps, ORed
        // together when there are several. Unzipped rows use the filter. For example, 3 members
        // and splitCount 1000 give an OR of 3 bitmaps for rows below 1000. With 7 or more members,
        // or no split, the filter covers every row, the zipped ones included, through the split
        // column.
        return if (splitCount != 0L && members.size < 7) {
            val firstBitmap = if (members.size == 1) createQueryBitmap(members[0].globalID) else
                OrQueryBitmap(Array(members.size) { createQueryBitmap(members[it].globalID) })
            SplitQueryBitmap(firstBitmap, secondBitmap, splitCount)
        } else {
            secondBitmap
        }
    }

    fun createValuesList(rowCount: Long): IMutableCanSetList<IMeasureValues> = with(cube.measures) {
        // Makes one value list per measure, in cube.measures order.
        return MeasureValuesList(Array(count) {
            createMutableListMeasure(this[it], rowCount)
        })
    }

    fun createMutableListMeasure(measure: Measure, rowCount: Long): IMutableCanSetList<Any?> =
        with(sharedRes.getMeasureContainer(measure.globalID)) {
            MutableCanSetListAny(
                MutableCanSetListLong(
                    VirtualListMetadata(rowCount),
                    first),
                second, Encoding())
        }

    /**
     * Adds a column for the new dimension: every stored row takes its member at position 0.
     */
    fun addDimension(dimension: Dimension) {
        val splitCount = sharedRes.cubeMainMetadata.splitCount
        val rowCount = sharedRes.cubeMainMetadata.rowCount
        val position = dimension.position
        val dimensions = cube.dimensions
        if (splitCount > 0) {
            // The loop starts at column.count, so it only appends the zipped rows the column
            // lacks. Each appended row gets 0 in the column and is also added to the bitmap of the
            // member with fixed number 0.
            val column = createZipMutableListInt(dimension)
            val bitmap = createMutableBitmap(dimension.members.getMemberByFixedNumber(0).globalID)
            for (row in column.count until splitCount) {
                column.add(0)
                bitmap.add(row)
            }
            // Both are flushed before rebuildKeys reopens the column through
            // createZipImmutableListInt.
            column.flush()
            bitmap.flush()
        }
        // Assumes cube.dimensions does not yet include the new dimension. convert inserts a 0 at
        // position in each unzipped key. zipColumn maps new indices to columns: for A,B,C with the
        // new dimension at 1, index 0 maps to A, 1 to the new column, 2 to B and 3 to C.
        rebuildKeys(dimensions.count + 1, splitCount, rowCount, { CubeMetadataBinding.AddOneDimensionKey(it, position, 0) }) {
            when {
                it < position -> createZipImmutableListInt(dimensions[it], splitCount)
                it == position -> createZipImmutableListInt(dimension, splitCount)
                else -> createZipImmutableListInt(dimensions[it - 1], splitCount)
            }
        }
    }

    /**
     * Removes the dimension's column from the stored rows.
     */
    fun dropDimension(dimension: Dimension, splitCount: Long, rowCount: Long) {
        val position = dimension.position
        val dimensions = cube.dimensions
        // Assumes cube.dimensions still includes the dropped dimension. New index i reads old
        // column i below position, and i+1 otherwise. For example, dropping B from A,B,C maps 0 to
        // A and 1 to C.
        rebuildKeys(dimensions.count - 1, splitCount, rowCount, { CubeMetadataBinding.DeleteOneDimensionKey(it, position) }) {
            createZipImmutableListInt(dimensions[if (it < position) it else it + 1], splitCount)
        }
    }

    /**
     * Rewrites the unzipped rows with dimensionCount keys each (convert gives a row's new key) and
     * rebuilds the key hash map over the zipped columns zipColumn(i) and the new unzipped rows.
     */
    private fun rebuildKeys(dimensionCount: Int, splitCount: Long, rowCount: Long,
                            convert: (IDimensionKeys) -> IDimensionKeys, zipColumn: (Int) -> IImmutableListInt) = with(sharedRes) {
        // The unzipped rows are copied into memory first, because the unzipped storage is reset
        // below. For example, rowCount 1500, splitCount 1000 and 4 dimensions buffer 500 rows,
        // which is 2000 ints.
        val unzipCount = (rowCount - splitCount).toInt()
        val rows = IntArray(unzipCount * dimensionCount)
        val oldKeys = createUnzipMutableListDimensionKeys(rowCount)
        for (i in 0 until unzipCount) {
            // Old keys are indexed by global row number, so unzipped row i sits at splitCount + i.
            val key = convert(oldKeys[splitCount + i])
            for (d in 0 until dimensionCount) rows[i * dimensionCount + d] = key[d]
        }

        // The offsets of the zipped segments are dropped, so the list starts at the split.
        val fields = CubeMainMetadata.cubeControlItems.mainUnzipKeyFields
        controlHeadBuffer.putLong(fields.validCount, 0L)
        // start is splitCount shifted right by 16, which is divided by 65536 and rounded down. For
        // example, a splitCount of 131072 gives 2.
        controlHeadBuffer.putLong(fields.start, splitCount shr 16)
        // The count starts at splitCount, so each add appends at global row splitCount onward.
        // resetMainUnzipData supplies data storage for the new row width.
        val newKeys = MinMutableListDimensionKeys(dimensionCount,
            MinMutableListLargeByteOffset(mainUnzipKeyMetadata, mainUnzipKeyContainer),
            VirtualListMetadata(splitCount), resetMainUnzipData(dimensionCount))
        // One key buffer is reused, and each row is copied over it before add.
        val row = IntArrayDimensionKeys(IntArray(dimensionCount))
        for (i in 0 until unzipCount) {
            rows.copyInto(row.array, 0, i * dimensionCount, (i + 1) * dimensionCount)
            newKeys.add(row)
        }
        newKeys.flush()

        // Clearing the entry count and zeroing every bucket empties the map. buildDictionary then
        // indexes all keys from scratch, for both zipped and unzipped rows.
        ListMetadata<HashMapEntry>(controlHeadBuffer, CubeMainMetadata.cubeControlItems.dataEntryFields).count = 0L
        val buckets = createBuckets()
        buckets.fill(0L)
        // Uses the same split layout as createKeys, but with the new dimension count and the
        // rewritten unzipped list.
        val keys = if (splitCount > 0) SplitMutableList(CombinedImmutableListDimensionKeys(Array(dimensionCount) { zipColumn(it) }), newKeys) else newKeys
        val map = DimensionKeysIndexMap(buckets, createEntries(), keys, DefaultEqualityComparer)
        map.buildDictionary()
        map.flush()
    }

    /**
     * Read-only counterpart of createMutableListMeasure over the same container pair, fixed at
     * rowCount values.
     */
    fun createImmutableListMeasure(measure: Measure, rowCount: Long): IImmutableList<Any?> =
        with(sharedRes.getMeasureContainer(measure.globalID)) {
            ImmutableListAny(
                ImmutableListLong(rowCount, first.immutableObject),
                second, Encoding())
        }
}
