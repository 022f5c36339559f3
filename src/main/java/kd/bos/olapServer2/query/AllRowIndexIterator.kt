/*
 * Iterates row indexes from start through start + rowCount - 1 in order. At the start of each
 * block of 0x10000 rows, it raises forecastingLoading with that block's inclusive range so the
 * rows can be loaded ahead.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.common.EventHandlerList
import kotlin.math.min

internal class AllRowIndexIterator : IRowIndexIterator, IPossibleRowIndexIterator {
    constructor(start: Long, rowCount: Long) {
        // Set one below start because next increments before comparing, so current is meaningful
        // only after next returns true.
        _currentIndex = start - 1
        _endIndex = start + rowCount;
    }

    constructor(rowCount: Long) : this(0, rowCount) {
    }

    /**
     * Starts at 0xFFFF so the first next call raises the event for the first block.
     */
    private var _forecastingLoadingCheckPoint = 0xFFFF
    /**
     * A single args object is reused, so its values are overwritten at every checkpoint.
     */
    private val e = ForecastingLoadingRowIndexesEventArgs(0, 0)
    override val forecastingLoading: EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs> = EventHandlerList();

    private val _endIndex: Long
    private var _currentIndex: Long

    override val current: Long
        get() {
            return _currentIndex;
        }

    override fun next(): Boolean {
        ++_currentIndex
        // every 0x10000 rows, announce the upcoming range so it can be loaded ahead
        if ((_forecastingLoadingCheckPoint++) == 0xFFFF) {
            e.start = _currentIndex
            // The inclusive end is clamped to the last row. For example, start 0 and rowCount 100
            // give the range 0..99.
            e.end = min(_currentIndex + 0xFFFF, _endIndex - 1)
            // Ranges spanning fewer than four rows raise no event.
            if (e.end - e.start >= 3) {
                forecastingLoading(this, e);
            }
            _forecastingLoadingCheckPoint = 0;
        }
        return _currentIndex < _endIndex;
    }
}
