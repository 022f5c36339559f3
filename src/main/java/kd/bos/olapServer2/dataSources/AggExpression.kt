package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators

/**
 * A consolidation rule: target = the factor members combined in order with their operators.
 * Members belong to dimName, or to the main dimension when dimName is empty.
 */
class AggExpression(
    var dimName: String = "",
    var target: String = "",
    var factors: Map<String, AggOperators> = emptyMap()
) : ExpressionItem() {
    /**
     * Only + and - (and the no-consolidation marks) can run as a multi-dimension aggregation.
     */
    fun canChangeToMultiAgg(): Boolean {
        return factors.values.none { it == AggOperators.MULTIPLY || it == AggOperators.DIVIDE }
    }

    override fun toString(): String {
        return target + " = " + factors.entries.joinToString(" ") { it.value.toString() + it.key }
    }
}
