package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

interface IImmutableSegmentContainer {
    /**
     * The segment at offset; its capacity is the segment's size.
     */
    fun getBuffer(offset: Long): IByteBuffer
}
