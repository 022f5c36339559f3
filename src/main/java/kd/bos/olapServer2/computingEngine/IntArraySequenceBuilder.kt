package kd.bos.olapServer2.computingEngine

/**
 * Enumerates every combination of per-slot values into target. By default the last slot changes fastest;
 * reverse() makes the first one change fastest. A mapped slot takes n values mapper(target[srcIndex], i), taken
 * again whenever it restarts, so its source slot must change no faster than it.
 */
class IntArraySequenceBuilder(val target: IntArray) {
    private val slots = arrayOfNulls<(IntArray) -> IntArray>(target.size)
    private var reversed = false

    fun setRangeValue(index: Int, from: Int, toInclusive: Int) {
        val values = IntArray(toInclusive - from + 1) { from + it }
        slots[index] = { values }
    }

    fun setFixedValue(index: Int, value: Int) {
        val values = intArrayOf(value)
        slots[index] = { values }
    }

    fun setArrayValue(index: Int, values: IntArray) {
        slots[index] = { values }
    }

    fun setMapValue(srcIndex: Int, index: Int, n: Int, mapper: (Int, Int) -> Int) {
        slots[index] = { t -> IntArray(n) { mapper(t[srcIndex], it) } }
    }

    fun reverse(): IntArraySequenceBuilder {
        reversed = !reversed
        return this
    }

    /**
     * A slot never set has no value, so the sequence is empty.
     */
    fun build(): Iterator {
        val order = target.indices.let { if (reversed) it.reversed() else it }.toList()
        return Iterator(order.toIntArray(), order.map { slots[it] ?: { IntArray(0) } }.toTypedArray())
    }

    inner class Iterator internal constructor(
        private val order: IntArray,
        private val sources: Array<(IntArray) -> IntArray>
    ) {
        private val values = arrayOfNulls<IntArray>(order.size)
        private val indexes = IntArray(order.size)
        private var started = false

        fun next(): Boolean {
            if (!started) {
                started = true
                return reset(0)
            }
            var k = order.size - 1
            while (k >= 0) {
                val v = values[k]!!
                if (++indexes[k] < v.size) {
                    target[order[k]] = v[indexes[k]]
                    if (reset(k + 1)) return true
                } else {
                    k--
                }
            }
            return false
        }

        /**
         * Puts the slots from k on at their first values; false when one of them has none.
         */
        private fun reset(k: Int): Boolean {
            for (j in k until order.size) {
                val v = sources[j](target)
                if (v.isEmpty()) return false
                values[j] = v
                indexes[j] = 0
                target[order[j]] = v[0]
            }
            return true
        }
    }
}
