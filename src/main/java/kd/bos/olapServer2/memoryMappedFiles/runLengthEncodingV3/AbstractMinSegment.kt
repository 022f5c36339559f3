package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Decoder of one segment format; switchSegment points it at a segment's bytes.
 */
internal abstract class AbstractMinSegment {
    abstract fun switchSegment(newBuffer: IByteBuffer)

    abstract fun get(segmentRowIndex: Int): Int

    /**
     * Writes rows startSegmentRowIndex..endSegmentRowIndex (both inclusive) into result from destPos.
     */
    abstract fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int)
}
