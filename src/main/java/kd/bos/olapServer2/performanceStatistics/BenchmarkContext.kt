package kd.bos.olapServer2.performanceStatistics

/**
 * Shared by every task and thread of a benchmark run.
 */
class BenchmarkContext(val dataProvider: BenchmarkDataProvider, val throughput: BenchmarkThroughput) {
    /**
     * Marks the stage the benchmark has reached (listeners of StandardCommandStatistics.stateChanged see it).
     */
    fun reportTimeState(state: CommandStatisticsItem) {
        StandardCommandStatistics.reportTimeState(state)
    }
}
