package kd.bos.olapServer2.performanceStatistics

import java.io.Closeable

/**
 * One unit of timed work: init() runs before the clock starts, then execute() runs once a sample,
 * each run counting getStatisticCount() items.
 */
abstract class BenchmarkTask(val name: String, val ctx: BenchmarkContext) : Closeable {
    open fun init() {}

    abstract fun execute()

    abstract fun getStatisticCount(): Long

    override fun close() {}
}
