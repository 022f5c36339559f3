package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter

/**
 * A query filter seen through the dynamically calculated members it reaches. matchBitmapTypes tells per
 * dimension position whether such members are in scope. The aggregation that computes them comes from the
 * members' consolidation rules; the cube model defines none, so dynamicCalcUnit has no axis and the stored
 * cells are read as they are.
 */
class ExpandedDimensionFilter(cube: Cube, filter: Filter?, includeDynamicMemberWhenNullFilter: Boolean) {
    val matchBitmapTypes: BooleanArray = BooleanArray(cube.dimensions.count)

    val dynamicCalcUnit: MultiDimensionAggComputingUnit = MultiDimensionAggComputingUnit(cube)

    val expandedFilter: Filter? = filter

    val equalityComparer: IEqualityComparer<IDimensionKeys> = DefaultEqualityComparer

    val containDynamicCalc: Boolean get() = dynamicCalcUnit.axes.isNotEmpty()

    init {
        val filtered = BooleanArray(cube.dimensions.count)
        if (filter != null) scan(filter, filtered)
        for (dim in cube.dimensions) {
            if (!filtered[dim.position] && (filter != null || includeDynamicMemberWhenNullFilter)) {
                if (dim.members.any { isDynamic(it) }) matchBitmapTypes[dim.position] = true
            }
        }
    }

    private fun scan(filter: Filter, filtered: BooleanArray) {
        if (filter is DimensionFilter) {
            val position = filter.dimension.position
            filtered[position] = true
            if (filter.members.any { isDynamic(it) }) matchBitmapTypes[position] = true
        } else if (filter.hasChildren) {
            filter.children.forEach { scan(it, filtered) }
        }
    }

    private fun isDynamic(member: Member) = member.storageType.isDynamicCalc
}
