package kd.bos.olapServer2.memoryMappedFiles

/**
 * Metadata kept in memory only; the count comes from the caller.
 */
class VirtualListMetadata(override var count: Long) : IListMetadata
