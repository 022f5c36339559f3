/*
 * Collects set rows one 65536-row segment at a time in 1024 dense words. When another segment is
 * touched, or on flush, it stores the segment in the sparse or dense form that MinImmutableBitmap
 * reads. The offset of the stored data is then recorded in segmentInfoList. Going back to an
 * earlier segment reloads and rewrites it, so rows are best added in ascending order.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.UUID

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableDynamicSegmentContainer
import kd.bos.olapServer2.storages.CubeBigContainerResource

/**
 * Writes a MinImmutableBitmap. The segment being changed is kept in memory and written (as a new
 * segment) when another segment is touched or on flush.
 */
class MinMutableBitmap(
    private val segmentInfoList: MutableListSegmentInfo,
    private val container: IMutableDynamicSegmentContainer
) : IMinMutableBitmap {
    private val _words = LongArray(MinImmutableBitmap.WordsPerSegment)
    /**
     * -1 matches no segment, so the first add always loads. _dirty is false at that point, so that
     * load writes nothing.
     */
    private var _segmentIndex = -1L
    private var _dirty = false

    override fun add(rowIndex: Long) {
        val segmentIndex = rowIndex shr 16
        if (segmentIndex != _segmentIndex) {
            load(segmentIndex)
        }
        val row = (rowIndex and 0xFFFF).toInt()
        // Long shl uses only the low 6 bits of the shift count, so this sets bit row mod 64 of
        // word row / 64; e.g. row 130 sets bit 2 of word 2.
        _words[row shr 6] = _words[row shr 6] or (1L shl row)
        _dirty = true
    }

    private fun load(segmentIndex: Long) {
        // The current segment has to be written before _words is overwritten.
        writeSegment()
        val offset = segmentInfoList[segmentIndex]
        if (offset == 0L) {
            _words.fill(0L)
        } else {
            val buffer = container.immutableObject.getBuffer(offset)
            // Expands either stored form into the dense words, so add can set bits directly.
            for (i in _words.indices) _words[i] = MinImmutableBitmap.readWord(buffer, i)
        }
        _segmentIndex = segmentIndex
    }

    private fun writeSegment() {
        if (!_dirty) return
        _dirty = false
        // The sparse form takes 2 bytes per set bit and the dense form 8192 bytes; e.g. 4095 bits
        // take 8190 bytes sparse, while 4096 bits go dense.
        val bitCount = _words.sumOf { java.lang.Long.bitCount(it) }
        if (bitCount == 0) {
            segmentInfoList[_segmentIndex] = 0L
        } else if (bitCount * 2 < MinImmutableBitmap.BitmapSize) {
            // Each write allots a new segment and repoints the list only after its bytes are
            // filled; the earlier data stays in place for readers that still hold the old offset.
            val offset = container.allot(bitCount * 2)
            val buffer = container.immutableObject.getBuffer(offset)
            var position = 0L
            for (i in _words.indices) {
                var word = _words[i]
                while (word != 0L) {
                    val bit = java.lang.Long.numberOfTrailingZeros(word)
                    // Walking the words in order and clearing the lowest bit each time writes the
                    // rows ascending, which readWord's search requires.
                    buffer.putShort(position, ((i shl 6) + bit).toShort())
                    position += 2
                    word = word and (word - 1)
                }
            }
            segmentInfoList[_segmentIndex] = offset
        } else {
            val offset = container.allot(MinImmutableBitmap.BitmapSize)
            val buffer = container.immutableObject.getBuffer(offset)
            for (i in _words.indices) buffer.putLong(i.toLong() shl 3, _words[i])
            segmentInfoList[_segmentIndex] = offset
        }
    }

    override fun flush() {
        writeSegment()
        // Runs after the last offset is set, so the stored count covers it.
        segmentInfoList.flush()
    }

    companion object {
        /**
         * The bitmap of a member (or dimension) in the cube's shared index containers.
         */
        fun create(resource: CubeBigContainerResource, uuid: UUID): IMinMutableBitmap {
            // The list of segment offsets lives in the index key container under this uuid's
            // metadata, and the segment data lives in the shared index data container.
            val metadataPair = resource.uuidMap.getOrAddMetadata(uuid)
            val res = ContainerByteBufferResource(resource.indexKeyContainer, metadataPair.second)
            return MinMutableBitmap(MutableListSegmentInfo(metadataPair.first, res), resource.indexDataContainer)
        }
    }
}
