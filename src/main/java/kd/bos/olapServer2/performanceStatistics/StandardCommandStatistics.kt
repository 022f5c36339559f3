/*
 * Static entry points that report per-command performance figures to the ICommandStatistics
 * registered in the current OlapContext. Each method looks that object up and does nothing beyond
 * running any given action when none is present. Time items record nanoseconds elapsed since the
 * statistics' begin time. TimeSpan and Amount items accumulate through inc, and
 * executeAndReportTimeSpanState combines both around an action.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.OlapContext

object StandardCommandStatistics {
    val begin: CommandStatisticsItem
        get() = CommandStatisticsItem.begin

    val end: CommandStatisticsItem
        get() = CommandStatisticsItem.end

    val stateChanged = EventHandlerList<ICommandStatistics,CommandStatisticsItem>()

    fun createCommandStatistics(): ICommandStatistics {
        return CommandStatistics()
    }

    /**
     * nanoTime is monotonic, so only differences between readings are meaningful.
     */
    internal val currentTime: Long
        get() = System.nanoTime()

    fun reportTimeState(newState: CommandStatisticsItem) {
        // Throws IllegalArgumentException for any item that is not a Time item.
        require(newState.dataType == CommandStatisticsItem.CommandStatisticsTypes.Time)
        val statistics = OlapContext.tryGetContext(ICommandStatistics::class.java)
        if (statistics != null) {
            statistics.reportState(newState, currentTime - statistics.beginNanoTime)
        }
    }

    fun <R> executeAndReportTimeSpanState(timeSpanState: CommandStatisticsItem, timeState: CommandStatisticsItem?, action: () -> R): R {
        require(timeSpanState.dataType == CommandStatisticsItem.CommandStatisticsTypes.TimeSpan)
        // The time state is optional, but if given it must be a Time item.
        require(!(timeState != null && timeState.dataType != CommandStatisticsItem.CommandStatisticsTypes.Time))
        val statistics = OlapContext.tryGetContext(ICommandStatistics::class.java)
        @Suppress("NAME_SHADOWING") return if (statistics != null) {
            // Captured before the time state is reported so the finally block can put the previous
            // state and value back.
            val preState = statistics.currentState

            val preStateValue = statistics.getState(preState)
            if (timeState != null) {
                statistics.reportState(timeState, currentTime - statistics.beginNanoTime)
            }
            val start = currentTime
            try {
                action()
            } finally {
                val end = currentTime
                // Because this runs in finally, the span is added even when the action throws.
                inc(timeSpanState, end - start)
                // restore the state that was current before the time state was reported
                if (timeState != null) {
                    statistics.reportState(preState, preStateValue)
                }
            }
        } else {
            action()
        }
    }

    fun inc(state: CommandStatisticsItem, delta: Long) {
        require(!(state.dataType != CommandStatisticsItem.CommandStatisticsTypes.TimeSpan && state.dataType != CommandStatisticsItem.CommandStatisticsTypes.Amount))
        val statistics = OlapContext.tryGetContext(ICommandStatistics::class.java)
        if (statistics != null) {
            // Locking the statistics object makes the read-add-write atomic with respect to other
            // inc calls on the same object.
            synchronized(statistics) {
                val current = statistics.getState(state)
                // A negative stored value counts as no value yet: current -1 and delta 5 store 5,
                // while current 10 and delta 5 store 15.
                val newValue = if (current < 0) delta else current + delta
                statistics.reportState(state, newValue)
            }
        }
    }
}
