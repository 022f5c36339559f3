/*
 * Interface for one command's timing statistics: a start time, the current state, and a recorded
 * value for each state.
 */
package kd.bos.olapServer2.performanceStatistics

interface ICommandStatistics {
    val beginNanoTime: Long
    val currentState: CommandStatisticsItem
    fun getState(item: CommandStatisticsItem): Long
    fun reportState(newState: CommandStatisticsItem, value: Long)
    fun executeTime(): Long
}
