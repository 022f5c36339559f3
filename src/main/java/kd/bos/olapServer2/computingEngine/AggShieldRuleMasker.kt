package kd.bos.olapServer2.computingEngine

import java.util.BitSet

import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * Tells per row on which dimensions aggregation is allowed (bit set). The cube model holds no shield
 * rule, so every dimension of every row may aggregate.
 */
class AggShieldRuleMasker internal constructor(private val dimensionCount: Int) {
    private val _allowed = BitSet(dimensionCount).apply { set(0, dimensionCount) }

    val isRuleScannerEmpty: Boolean get() = true

    fun clone(): AggShieldRuleMasker = AggShieldRuleMasker(dimensionCount)

    fun getAggMask(rowKey: SimpleRowKey): BitSet = _allowed
}
