package kd.bos.olapServer2.replication

/**
 * Pages in [start, end) to read or replay. An end of Long.MAX_VALUE marks a live slave, whose
 * readable pages end at nextWritePage.
 */
class SlaveLSNContext(start: Long, val end: Long, checkPoint: Long) : LSNContext(start, checkPoint) {
    //下一个回放的页
    @Volatile
    var nextReadPage: Long = start

    val readablePageEnd: Long
        get() = if (end == Long.MAX_VALUE) nextWritePage else end
}
