package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class AggFactor(val factor: Member, val operator: AggOperators) {
    override fun toString(): String = operator.toString() + factor.name
}

/**
 * One consolidation rule on a dimension: target = the sum of the factors with their signs.
 */
class MultiDimensionAggUnit(val target: Member, val factors: List<AggFactor>) {
    override fun toString(): String = target.name + " = " + factors.joinToString(" ")

    companion object {
        /**
         * Null when no factor consolidates (only the no-consolidation marks).
         */
        fun create(mainDim: Dimension, item: AggExpression): MultiDimensionAggUnit? {
            val members = mainDim.members
            val factors = ArrayList<AggFactor>()
            for ((name, operator) in item.factors) {
                if (!operator.isNoConsolidation) {
                    factors.add(AggFactor(members[name], operator))
                }
            }
            return if (factors.isEmpty()) null else MultiDimensionAggUnit(members[item.target], factors)
        }
    }
}

/**
 * The consolidation rules of one dimension. fixedMembers are the members that keep their own position on this
 * axis when other axes consolidate.
 */
class Axis(val dimension: Dimension) {
    private val _units = ArrayList<MultiDimensionAggUnit>()

    val units: List<MultiDimensionAggUnit> get() = _units

    var fixedMembers: Iterable<Member> = emptyList()
        internal set

    fun add(unit: MultiDimensionAggUnit) {
        _units.add(unit)
    }

    /**
     * Replaces factors that are targets of other rules on this axis by their own factors, so every target sums
     * source members only. A cycle fails.
     */
    internal fun expand() {
        val byTarget = _units.associateBy { it.target }
        val expanded = HashMap<Member, List<AggFactor>>()
        fun expand(unit: MultiDimensionAggUnit, path: MutableSet<Member>): List<AggFactor> {
            expanded[unit.target]?.let { return it }
            require(path.add(unit.target)) { "circular aggregation at ${unit.target.name} on ${dimension.name}" }
            val result = ArrayList<AggFactor>()
            for (factor in unit.factors) {
                val sub = byTarget[factor.factor]
                if (sub == null) {
                    result.add(factor)
                } else {
                    for (f in expand(sub, path)) result.add(AggFactor(f.factor, factor.operator.xor(f.operator)))
                }
            }
            path.remove(unit.target)
            expanded[unit.target] = result
            return result
        }
        for (i in _units.indices) {
            _units[i] = MultiDimensionAggUnit(_units[i].target, expand(_units[i], HashSet()))
        }
    }

    override fun toString(): String = dimension.name + _units.joinToString(";", "{", "}")
}
