package kd.bos.olapServer2.collections

import java.util.BitSet
import java.util.function.IntPredicate

/**
 * A set of non-negative numbers (member positions).
 */
class NumberSetFilter(initialCapacity: Int) {
    private val bits = BitSet(initialCapacity)

    fun add(value: Int) {
        bits.set(value)
    }

    /**
     * Passes exactly the added numbers.
     */
    val whiteListFilter: IntPredicate = IntPredicate { it >= 0 && bits.get(it) }
}
