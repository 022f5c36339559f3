package kd.bos.olapServer2.query

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.common.OlapConfigItem

/**
 * Hands out consecutive slices of [0, count), at most segmentLength long, to any number of
 * threads. A slice with count 0 means everything has been handed out.
 */
class Spliterator(private val count: Long, private val segmentLength: Long) {
    companion object {
        val defaultSegmentLengthConfigItem = OlapConfigItem.OlapConfigLongTypeItem("Query_SegmentLength", 65536L, 1, Long.MAX_VALUE)
        //行数小于此值时，并行查询共用一个行索引器
        val smallCubeThresholdConfigItem = OlapConfigItem.OlapConfigLongTypeItem("Query_SmallCubeThreshold", 1048576L, 0, Long.MAX_VALUE)

        val defaultSegmentLength: Long
            get() = defaultSegmentLengthConfigItem.value
        val maxBatchLockLoadRowCount: Long
            get() = smallCubeThresholdConfigItem.value
    }

    private val _cursor = AtomicLong(0)

    fun nextRange(): Range {
        // The cursor only grows, so once it passes count every caller gets the empty range.
        if (_cursor.get() >= count) return Range.empty
        val start = _cursor.getAndAdd(segmentLength)
        return if (start >= count) Range.empty else Range(start, minOf(segmentLength, count - start))
    }
}
