package kd.bos.olapServer2.memoryMappedFiles.containers

/**
 * Segments of any size, appended one after another. Offsets are never 0.
 */
interface IMutableDynamicSegmentContainer : ISnapshotSource<IImmutableSegmentContainer> {
    /**
     * @return the offset of a new segment of size bytes (all 0)
     */
    fun allot(size: Int): Long
}
