package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.tools.Res

/**
 * The units of one computing command and the command's filter.
 */
class ComputingLevel(cube: Cube, command: ComputingCommandInfo) {
    val filter: DimensionFilterCollection = DimensionFilterCollection.from(cube.dimensions, command.filters)

    /**
     * Without a command filter the whole cube is in scope, dynamic members included.
     */
    val includeDynamicMemberWhenNullFilter: Boolean get() = filter.isEmpty()

    private val _units = ArrayList<IComputingUnit>()
    private val _multiAggUnits = ArrayList<MultiDimensionAggComputingUnit>()

    val count: Int get() = _units.size

    operator fun get(i: Int): IComputingUnit = _units[i]

    val multiAggUnits: List<MultiDimensionAggComputingUnit> get() = _multiAggUnits

    fun add(unit: IComputingUnit) {
        _units.add(unit)
    }

    fun add(unit: MultiDimensionAggComputingUnit) {
        _multiAggUnits.add(unit)
    }

    /**
     * No unit may write a cell that another unit or an aggregation writes.
     */
    fun check() {
        createDependencyMapperContainer()
        for (multiUnit in _multiAggUnits) {
            for (unit in _units) {
                for (axis in multiUnit.axes) {
                    val position = unit.target[axis.dimension.position]
                    if (position >= 0 && axis.units.any { it.target.position == position }) {
                        throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_2, unit, multiUnit)
                    }
                }
            }
        }
    }

    fun createDependencyMapperContainer(): UnitDependencyMapperContainer =
        UnitDependencyMapperContainer(filter).also { container -> _units.forEach { container.mapping(it) } }

    /**
     * The number of target cells of the aggregations when it is small enough to key them by one Long each,
     * otherwise null.
     */
    fun isMultiAggUnitsSmallTargetMode(cube: Cube): Int? {
        if (radixes(cube) == null) return null
        var total = 0L
        for (unit in _multiAggUnits) {
            val targets = unit.targets
            var cells = 1L
            for (dim in cube.dimensions) {
                val size = targets[dim]?.size ?: filter[dim]?.members?.size ?: dim.members.realCount
                cells *= size.toLong()
                if (cells > smallTargetCount) return null
            }
            total += cells
            if (total > smallTargetCount) return null
        }
        return total.toInt()
    }

    /**
     * A key as one number: its member positions in mixed radix.
     */
    fun getLongConverter(cube: Cube): (IDimensionKeys) -> Long {
        val radixes = radixes(cube) ?: throw UnsupportedOperationException("keys of ${cube.name} do not fit a Long")
        return { key ->
            var value = 0L
            for (i in radixes.indices) value = value * radixes[i] + key[i]
            value
        }
    }

    private fun radixes(cube: Cube): LongArray? {
        val radixes = LongArray(cube.dimensions.count) { cube.dimensions[it].members.nextUnusedPosition.toLong() }
        var product = 1L
        for (radix in radixes) {
            if (radix > 0 && product > Long.MAX_VALUE / radix) return null
            product *= maxOf(radix, 1L)
        }
        return radixes
    }

    companion object {
        private const val smallTargetCount = 1_000_000L
    }
}
