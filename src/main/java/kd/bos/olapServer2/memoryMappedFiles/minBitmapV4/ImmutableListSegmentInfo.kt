/*
 * Reads the data offset of each segment as a long at 8 * segmentIndex, with count taken from
 * metadata once, at construction.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Read-only MutableListSegmentInfo, as stored when created.
 */
class ImmutableListSegmentInfo(metadata: IListMetadata, res: IDynamicByteBufferResource) {
    private val buffer = res.contentBuffer

    val count: Long = metadata.count

    /**
     * No range check is made here; ImmutableListSegmentInfoFacade tests the index against count
     * first.
     */
    operator fun get(segmentIndex: Long): Long = buffer.getLong(segmentIndex shl 3)
}
