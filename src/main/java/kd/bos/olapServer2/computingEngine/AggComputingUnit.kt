/*
 * Computes one target member of the main dimension from factor members of the same dimension. Each
 * factor is registered pinned to its member's position. execute reads each kept factor's value
 * from the scope, in the order item.factors yields them, and folds the values left to right with
 * DragonEngine arithmetic. Operators have no precedence, so a - b * c evaluates as (a - b) * c.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member

/**
 * An aggregation along the main dimension that is no plain sum: the factor members combined from left to right
 * with their operators. The no-consolidation marks leave a factor out.
 */
class AggComputingUnit(
    dims: DimensionCollection,
    private val item: AggExpression,
    mainDim: Dimension,
    override val computeMode: ComputeMode
) : IComputingUnit {
    /**
     * Dropping no-consolidation factors here keeps them out of both the registered factors and
     * execute.
     */
    private val operands: List<Pair<Member, AggOperators>> =
        item.factors.entries.filter { !it.value.isNoConsolidation }.map { mainDim.members[it.key] to it.value }

    override val target: OverrideData = OverrideSingleData(dims, mainDim.position, mainDim.members[item.target].position)

    override val factors: IFactorCollection = FactorCollection().also { factors ->
        operands.forEach { (member, _) -> factors.register(OverrideSingleData(dims, mainDim.position, member.position)) }
    }

    override fun execute(scope: IComputingScope): Any? {
        var result: Any? = null
        for ((index, operand) in operands.withIndex()) {
            val (member, operator) = operand
            val value = scope.getValue(member)
            // The first operand's operator only sets its sign: SUBTRACT negates it and any other
            // operator takes it as is, so -a, +b gives -a + b.
            result = if (index == 0) {
                if (operator == AggOperators.SUBTRACT) DragonEngine.negate(value) else value
            } else when (operator) {
                AggOperators.PLUS -> DragonEngine.add(result, value)
                AggOperators.SUBTRACT -> DragonEngine.subtract(result, value)
                AggOperators.MULTIPLY -> DragonEngine.multiply(result, value)
                AggOperators.DIVIDE -> DragonEngine.divide(result, value)
                else -> throw UnsupportedOperationException(operator.toString())
            }
        }
        // With no operands, e.g. when every factor is marked no-consolidation, the result is null.
        return result
    }

    override fun toString(): String = item.toString()
}
