package kd.bos.olapServer2.storages.gc

import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.IMinMutableBitmap
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.CubeDataStorage

/**
 * Turns segments of 65536 unzipped rows into the run-length key columns and the member bitmaps.
 */
class ZipInputRowList(private val cube: Cube, private val dataStorage: CubeDataStorage) {
    private val zipLists by lazy { Array(cube.dimensions.count) { dataStorage.createZipMutableListInt(cube.dimensions[it]) } }

    /**
     * Zips the segment of rows that starts at splitCount. A column already holding the segment
     * (from an attempt that stopped before the split count was raised) is left as it is.
     */
    fun zipSegment(splitCount: Long, rowCount: Long) {
        require(splitCount and SegmentMask == 0L && splitCount + SegmentSize <= rowCount)
        val dimensions = cube.dimensions
        val lists = zipLists
        val writeColumn = BooleanArray(lists.size) {
            check(lists[it].count >= splitCount)
            lists[it].count == splitCount
        }
        val bitmaps = Array(lists.size) { HashMap<Int, IMinMutableBitmap>() }
        val keys = dataStorage.createUnzipMutableListDimensionKeys(rowCount)
        for (row in splitCount until splitCount + SegmentSize) {
            val key = keys[row]
            for (d in lists.indices) {
                val position = key[d]
                if (writeColumn[d]) lists[d].add(position)
                bitmaps[d].getOrPut(position) {
                    dataStorage.createMutableBitmap(dimensions[d].members.getMemberByFixedNumber(position).globalID)
                }.add(row)
            }
        }
        lists.forEach { it.flush() }
        bitmaps.forEach { map -> map.values.forEach { it.flush() } }
    }

    /**
     * Frees the unzipped rows of the segment that starts at splitCount.
     */
    fun releaseSegment(splitCount: Long, rowCount: Long) {
        dataStorage.createUnzipMutableListDimensionKeys(rowCount).release(splitCount shr 16)
    }

    private companion object {
        const val SegmentSize = 0x10000L
        const val SegmentMask = SegmentSize - 1
    }
}
