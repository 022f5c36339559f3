package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * Where a region lives in its container; 0 means no region yet.
 */
interface IOffsetMetadata {
    var offset: Long
}
