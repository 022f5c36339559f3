/*
 * Holds the measured figures of a benchmark run as mutable Longs, each 0 until a run sets it. Most
 * figures come in pairs, a single-threaded value and its multi-prefixed counterpart.
 */
package kd.bos.olapServer2.performanceStatistics

/**
 * The result of a benchmark run, in items per second; saved as benchmark.profile.
 */
class BenchmarkThroughput {
    var writeTime: Long = 0L
    var updateTime: Long = 0L
    var queryThroughput: Long = 0L
    var multiQueryThroughput: Long = 0L
    var aggComputingThroughput: Long = 0L
    var multiAggComputingThroughput: Long = 0L
    var felComputingThroughput: Long = 0L
    var multiFelComputingThroughput: Long = 0L
    var cpuThroughput: Long = 0L
    var multiCPUThroughput: Long = 0L
    var ioOrderThroughput: Long = 0L
    var multiIoOrderThroughput: Long = 0L
    var memoryRandomThroughput: Long = 0L
    var multiMemoryRandomThroughput: Long = 0L
    var memoryOrderThroughput: Long = 0L
    var multiMemoryOrderThroughput: Long = 0L
}
