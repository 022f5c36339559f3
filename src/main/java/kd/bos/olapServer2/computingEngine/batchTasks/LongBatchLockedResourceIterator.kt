/*
 * Reads long row indexes from a source in batches of up to 512 and locks the source only while a
 * batch is copied, so readers that share the source never interleave within a batch. next() hands
 * out values from the local buffer and refills the buffer when it runs out. After each refill,
 * next() looks for runs of consecutive indexes and raises forecastingLoading so that handlers can
 * prepare for the whole range.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.ILongIterator
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.query.ForecastingLoadingRowIndexesEventArgs
import kd.bos.olapServer2.query.IPossibleRowIndexIterator
import kd.bos.olapServer2.query.IRowIndexIterator

internal class LongBatchLockedResourceIterator<TSource : ILongIterator> constructor(source: TSource) : IRowIndexIterator,
    IPossibleRowIndexIterator {
    private val _source: TSource
    /**
     * Batch buffer: load fills its first _size entries, and _index is the next entry that next()
     * will hand out.
     */
    private val cacheArray: LongArray = LongArray(512)
    private var _current = 0L
    private var _size: Int
    private var _index: Int

    override val current: Long
        get() = _current

    override val forecastingLoading: EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs> =
        EventHandlerList()
    /**
     * Buffer position at which nextRange runs next; it is -1 until the first load, each load
     * resets it to 0, and after each scan it moves past the scanned run.
     */
    private var _forecastingLoadingCheckPoint = -1
    /**
     * One args object is reused for every event, so a later event overwrites the values a handler
     * saw.
     */
    private val eventArgs: ForecastingLoadingRowIndexesEventArgs

    init {
        _source = source
        eventArgs = ForecastingLoadingRowIndexesEventArgs(0, 0)
        require(cacheArray.size > 0)
        _current = cacheArray[0]
        _size = 0
        _index = 0
    }

    private fun load(array: LongArray, size: Int): Int {
        // Locking the source keeps each next/current pair from mixing with another reader of the
        // same source.
        synchronized(_source) {
            var realSize = 0
            while (realSize < size) {
                if (_source.next()) {
                    array[realSize++] = _source.current
                } else {
                    break
                }
            }
            // Range scanning restarts at the first element of the new batch.
            _forecastingLoadingCheckPoint = 0
            return realSize
        }
    }

    private fun loadArray(): LongArray {
        _size = load(cacheArray, cacheArray.size)
        _index = 0
        return cacheArray
    }

    override fun next(): Boolean {
        var array = cacheArray
        // Buffer used up: refill it; an empty refill means the source is exhausted.
        if (_index >= _size) {
            array = loadArray()
            if (_size == 0) {
                return false
            }
        }
        _current = array[_index]
        // Only the first element after a scanned run triggers a new scan, so elements inside an
        // announced run are not rescanned.
        if (_forecastingLoadingCheckPoint == _index) {
            nextRange(array, _size)
        }
        _index++
        return true
    }

    // Announces a run of at least 4 consecutive indexes starting at the current position
    private fun nextRange(array: LongArray, size: Int) {
        var start = array[_index]
        var end = start + 1
        var i = _index + 1
        // Extends end while entries stay consecutive; for a buffer 10,11,12,13,20 scanned from
        // index 0 this gives start 10, end 14 and i 4.
        while (i < size) {
            if (array[i] == end) {
                end++
            } else {
                break
            }
            i++
        }
        // In that example 14-10=4, so the event reports 10..13 inclusive; shorter runs raise no
        // event.
        if (end - start >= 4) {
            eventArgs.start = start
            eventArgs.end = end - 1
            this.forecastingLoading.invoke(this, eventArgs)
        }
        // The next scan starts at the element that broke the run (index 4, value 20 above).
        _forecastingLoadingCheckPoint = i
    }
}
