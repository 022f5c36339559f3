package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

class ImmutableListSegmentInfoFacade(private val list: ImmutableListSegmentInfo) {
    val count: Long
        get() = list.count

    /**
     * Segments holding any set bit.
     */
    val validCount: Long = (0 until list.count).count { list[it] != 0L }.toLong()

    /**
     * @return the data offset of the segment, 0 when it is all zero
     */
    operator fun get(segmentIndex: Long): Long = if (segmentIndex < list.count) list[segmentIndex] else 0L
}
