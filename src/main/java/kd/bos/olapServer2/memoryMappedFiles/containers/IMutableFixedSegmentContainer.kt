package kd.bos.olapServer2.memoryMappedFiles.containers

/**
 * Segments of one fixed size.
 */
interface IMutableFixedSegmentContainer : ISnapshotSource<IImmutableSegmentContainer> {
    /**
     * @return the offset of a new segment
     */
    fun allot(): Long

    fun release(offset: Long)
}
