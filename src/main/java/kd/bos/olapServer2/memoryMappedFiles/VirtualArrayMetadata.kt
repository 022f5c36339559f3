package kd.bos.olapServer2.memoryMappedFiles

/**
 * Metadata kept in memory only.
 */
class VirtualArrayMetadata(override var length: Long) : IArrayMetadata {
    override var version: Long = 0L
}
