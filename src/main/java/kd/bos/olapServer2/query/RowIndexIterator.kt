/*
 * Walks the set bits of a bitmap supplied one 64-bit word at a time and yields each as a global
 * row index: word index times 64 plus bit position. Within a word it moves run by run over
 * consecutive set bits. It raises forecastingLoading with an inclusive row span for runs of four
 * or more bits, or once for the whole word when the word is full or at least half set.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexValueIterator
import kd.bos.olapServer2.common.EventHandlerList

class RowIndexIterator : IRowIndexIterator, IPossibleRowIndexIterator {
    private val longIterator: IIndexValueIterator
    override val forecastingLoading = EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs>()

    /**
     * One args object is reused, so handlers see it overwritten by the next event.
     */
    private val e = ForecastingLoadingRowIndexesEventArgs(0, 0)

    private var _allowForecastingLoadingEvent = true

    constructor(longIterator: IIndexValueIterator) {
        this.longIterator = longIterator
    }

    private var longIndex = 0L
    private var value = 0L

    override var current: Long = -1L
        private set

    private fun onForecastingLoading(start: Long, end: Long) {
        this.e.start = start
        this.e.end = end
        this.forecastingLoading.invoke(this, this.e)
    }

    // 当前 long 中连续置位区间的起止位置
    private var _start = 64
    /**
     * Starting at 64 makes the first next() find no run and load a word.
     */
    private var _end = 64

    private fun nextSetBit(): Boolean {
        if (this._start < this._end || nextRange()) {
            this.current = (this.longIndex shl 6) + this._start
            ++this._start
            return true
        }
        return false
    }

    private fun nextRange(): Boolean {
        if (this._start >= 63) {
            return false
        }

        // After a run, _start sits on its clear end bit, so the search resumes just past it. For
        // value 0b1110 starting from -1, this gives _start 1 and _end 4, yielding bits 1 to 3.
        this._start = nextSetBit(this._start + 1)

        if (this._start >= 64) {
            return false
        }

        this._end = nextClearBit(this._start + 1)

        if (this._allowForecastingLoadingEvent && (this._end - this._start) >= 4) {
            onForecastingLoading((this.longIndex shl 6) + this._start, (this.longIndex shl 6) + this._end - 1)
        }

        return true
    }

    private fun nextSetBit(fromIndex: Int): Int {
        // Shifting the all-ones mask clears the bits below fromIndex; a result of 64 means no bit
        // remains.
        val word = this.value and  (WORD_MASK shl fromIndex)
        return if (word != 0L) word.countTrailingZeroBits() else 64
    }

    private fun nextClearBit(fromIndex: Int): Int {
        val word = this.value.inv() and (WORD_MASK shl fromIndex)
        return if (word != 0L) word.countTrailingZeroBits() else 64
    }

    override operator fun next(): Boolean {
        while (true) {
            if (nextSetBit()) {
                return true
            }

            if (!nextLong()) {
                break
            }
        }
        return false
    }

    private fun nextLong(): Boolean {
        // A negative longIndex marks exhaustion, so the source is not advanced again.
        if (this.longIndex >= 0 && this.longIterator.next()) {
            this.longIndex = this.longIterator.index
            this.value = this.longIterator.value

            // Setting -1 and -2 makes the pending run empty and starts the next search at bit 0.
            this._start = -1
            this._end = -2

            // the worst scenario. ^_^
            this._allowForecastingLoadingEvent = when {
                this.value == -1L -> {
                    onForecastingLoading(this.longIndex shl 6, (this.longIndex shl 6) + 63)
                    false
                }
                value.countOneBits() >= 32 -> {
                    onForecastingLoading(
                            (this.longIndex shl 6) + value.countTrailingZeroBits(),
                            (this.longIndex shl 6) + (63 - value.countLeadingZeroBits()))
                    false
                }
                else -> true
            }

            return true
        }
        this.longIndex = -2
        this.value = 0
        return false
    }

    companion object {
        private const val WORD_MASK = -0x1L
    }
}
