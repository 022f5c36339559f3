/*
 * Collects the performance figures of one command in a LongArray with one slot per
 * CommandStatisticsItem, addressed by the item's index. Construction stores the wall-clock start
 * in the begin slot. Later callers fill slots through reportState, which also fires the shared
 * StandardCommandStatistics.stateChanged event. executeTime, getState and iteration read the slots
 * back, and -1 means not reported.
 */
package kd.bos.olapServer2.performanceStatistics

import kotlin.sequences.sequence

internal class CommandStatistics : Iterable<Pair<CommandStatisticsItem, Long>>, ICommandStatistics, ICommandTransactionStatistics {

    /**
     * Stays -1 until updateTransactionVersion is called.
     */
    private var _transactionVersion = -1L
    private var _state: CommandStatisticsItem

    // -1 marks values that have not been reported yet
    private val _values: LongArray = LongArray(CommandStatisticsItem.allCommandStatisticsTypes.size) {-1L}

    override val beginNanoTime = System.nanoTime()

    init {
        _values[CommandStatisticsItem.begin.index] = System.currentTimeMillis()
        _state = CommandStatisticsItem.begin
    }

    override val transactionVersion: Long
        get() = _transactionVersion

    override fun getState(item: CommandStatisticsItem): Long {
        // An index outside the array gives -1, the same sentinel as an unreported value, so
        // callers cannot tell the two apart.
        return if (item.index in 0 .. _values.size - 1) { _values[item.index] } else { -1 }
    }

    override val currentState: CommandStatisticsItem
        get() = _state

    override fun executeTime(): Long {
        val endIndex = CommandStatisticsItem.end.index
        // end holds nanoseconds since the begin; while it is still -1 the command is running, so the
        // time so far is measured against the current time.
        return if (_values[endIndex] < 0) {
            StandardCommandStatistics.currentTime - beginNanoTime
        } else {
            _values[endIndex]
        }
    }

    override fun iterator(): Iterator<Pair<CommandStatisticsItem, Long>> {
        return sequence {
            // Every slot is yielded, including unreported -1 values, and slot i is paired with the
            // item at position i of allCommandStatisticsTypes.
            for (i in _values.indices) {
                yield(Pair(CommandStatisticsItem.allCommandStatisticsTypes[i], _values[i]))
            }
        }.iterator()
    }

    override fun reportState(newState: CommandStatisticsItem, value: Long) {
        // Only Time items move the current state, so reporting a count or time span stores its
        // value but leaves the state alone.
        if (newState.dataType == CommandStatisticsItem.CommandStatisticsTypes.Time) _state = newState
        // A negative index updates no slot, but the event below still fires.
        if (newState.index >= 0) _values[newState.index] = value
        StandardCommandStatistics.stateChanged.invoke(this, newState)

    }

    override fun updateTransactionVersion(newTransactionVersion: Long) {
        _transactionVersion = newTransactionVersion
    }
}
