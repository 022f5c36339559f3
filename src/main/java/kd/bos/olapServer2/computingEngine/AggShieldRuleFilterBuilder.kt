package kd.bos.olapServer2.computingEngine

import java.util.BitSet

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter

/**
 * Builds the filter of stored cells over a scope.
 * For saves, lambdas and dynamic calculation a cell is stored when none of its members is dynamically calculated.
 * For a multi-dimension aggregation a cell is stored when it is no target of the aggregation on any axis.
 * When reading for dynamic calculation, members that are also dynamically calculated are no source.
 */
class AggShieldRuleFilterBuilder(cube: Cube, private val isDynamicCalc: Boolean) {
    constructor(cube: Cube) : this(cube, false)

    private val dimensions = cube.dimensions
    private val allowedMembers = arrayOfNulls<BitSet>(dimensions.count)

    /**
     * A dimension fixed to a stored member needs no check; one fixed to a dynamic member allows no cell.
     */
    fun scanForSave(dim: Dimension, mem: Member) {
        allowedMembers[dim.position] = if (isStored(mem)) null else BitSet()
    }

    /**
     * A listed dimension allows its stored members only.
     */
    fun scanForSave(dim: Dimension) {
        allowedMembers[dim.position] = storedMembers(dim)
    }

    fun scanForLambda(units: Iterable<IComputingUnit>, filter: DimensionFilterCollection) {
        for (dim in dimensions) {
            val dimFilter = filter[dim]
            if (dimFilter != null && dimFilter.members.all { isStored(it) }) continue
            if (units.all { it.target[dim.position] >= 0 && isStored(dim, it.target[dim.position]) }) continue
            allowedMembers[dim.position] = storedMembers(dim)
        }
    }

    fun scanForMultiDimensionAgg(unit: MultiDimensionAggComputingUnit, filter: Filter?) {
        for (axis in unit.axes) {
            val dim = axis.dimension
            val allowed = allowedMembers[dim.position] ?: BitSet().apply { set(0, dim.members.nextUnusedPosition) }
            for (aggUnit in axis.units) {
                allowed.clear(aggUnit.target.position)
            }
            allowedMembers[dim.position] = allowed
        }
    }

    /**
     * Only the dimensions that hold dynamic members in the expanded scope are checked.
     */
    fun scanForDynamicCalc(unit: MultiDimensionAggComputingUnit, matchBitmapTypes: BooleanArray, filter: Filter?) {
        for (dim in dimensions) {
            if (!matchBitmapTypes[dim.position]) continue
            if (filter is DimensionFilter && filter.dimension === dim && filter.members.all { isStored(it) }) continue
            allowedMembers[dim.position] = storedMembers(dim)
        }
    }

    val storedFilter: StoredFilter get() = StoredFilter(allowedMembers.copyOf())

    val aggShieldRuleMasker: AggShieldRuleMasker get() = AggShieldRuleMasker(dimensions.count)

    private fun isStored(dim: Dimension, position: Int) = isStored(dim.members.getMemberByFixedNumber(position))

    private fun isStored(member: Member) =
        if (isDynamicCalc) !member.storageType.isDynamicCalc else member.storageType.isStored

    private fun storedMembers(dim: Dimension): BitSet? {
        val members = dim.members
        if (members.all { isStored(it) }) return null
        val result = BitSet(members.nextUnusedPosition)
        for (member in members) {
            if (isStored(member)) result.set(member.position)
        }
        return result
    }
}
