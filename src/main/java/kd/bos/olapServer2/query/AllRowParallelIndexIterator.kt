/*
 * Walks row indexes range by range from a Spliterator, wrapping each non-empty range in an
 * AllRowIndexIterator and re-raising that iterator's forecastingLoading events as its own. When
 * the current range runs out, the handler is detached from the old range, the next range is
 * fetched, and the handler is attached to the new one. A range with count 0 ends iteration.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.common.EventHandlerList

internal class AllRowParallelIndexIterator : IRowIndexIterator, IPossibleRowIndexIterator {
    constructor(spliterator: Spliterator) {
        // Starts as Empty so the first next call pulls the first range.
        this._currentItr = IRowIndexIterator.Empty;
        this.spliterator = spliterator;
    }

    private val spliterator: Spliterator
    override val forecastingLoading: EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs> = EventHandlerList();
    private var _currentItr: IRowIndexIterator

    private fun onRangeForecastingLoading(sender: IPossibleRowIndexIterator, e: ForecastingLoadingRowIndexesEventArgs) {
        // Re-raised with this as sender, so listeners see the parallel iterator rather than the
        // per-range one.
        forecastingLoading(this, e);
    }

    override val current: Long
        get() {
            return _currentItr.current;
        }

    override fun next(): Boolean {
        // Only one new range is tried per call, so an empty range returned mid-way stops
        // iteration.
        return _currentItr.next() || getNextRange().next();
    }

    private fun getNextRange(): IRowIndexIterator {
        (_currentItr as? IPossibleRowIndexIterator)?.let {
            it.forecastingLoading -= this::onRangeForecastingLoading
        }
        val itr = spliterator.nextRange().let {
            if (it.count == 0L) IRowIndexIterator.Empty else AllRowIndexIterator(it.start, it.count)
        }
        (itr as? IPossibleRowIndexIterator)?.let {
            it.forecastingLoading += this::onRangeForecastingLoading
        }
        return itr.also { _currentItr = it }
    }
}
