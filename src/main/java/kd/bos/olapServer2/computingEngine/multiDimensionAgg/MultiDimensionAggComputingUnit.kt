package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.tools.Res

/**
 * Consolidation over one or more dimensions (axes) at once: a cell is a target when it sits on a target member
 * of at least one axis.
 */
class MultiDimensionAggComputingUnit(private val cube: Cube) {
    private val _axes = ArrayList<Axis>()

    val axes: List<Axis> get() = _axes

    /**
     * Per axis, the members a target cell may hold on it.
     */
    val targets: Map<Dimension, Collection<Member>>
        get() = _axes.associate { axis ->
            val members = LinkedHashSet<Member>()
            axis.units.forEach { members.add(it.target) }
            if (_axes.size > 1) {
                members.addAll(axis.fixedMembers)
                axis.units.forEach { unit -> unit.factors.forEach { members.add(it.factor) } }
            }
            axis.dimension to members
        }

    /**
     * Per axis, the members a source cell holds on it.
     */
    val sources: Map<Dimension, Collection<Member>>
        get() = _axes.associate { axis ->
            val members = LinkedHashSet<Member>(axis.fixedMembers.toList())
            axis.units.forEach { unit -> unit.factors.forEach { members.add(it.factor) } }
            axis.dimension to members
        }

    /**
     * Further restrictions of the target and source cells; none beyond the axes.
     */
    internal val exFilters: DimensionFilterCollection? = null

    fun add(axis: Axis) {
        _axes.add(axis)
    }

    /**
     * Expands nested rules; with several axes, every stored member that is no target keeps its place.
     */
    fun check() {
        for (axis in _axes) {
            axis.expand()
            val targets = axis.units.mapTo(HashSet()) { it.target }
            require(targets.size == axis.units.size) { "repeated target on ${axis.dimension.name}" }
            axis.fixedMembers = if (_axes.size > 1)
                axis.dimension.members.filter { it !in targets && it.storageType.isStored }
            else emptyList()
        }
    }

    override fun toString(): String = cube.name + _axes.joinToString(",", "[", "]")

    companion object {
        /**
         * One axis per dimension named by the items (the main dimension when an item names none). Items on a
         * dimension in filterScope are left out, since a filtered dimension cannot consolidate.
         */
        fun getMultiAggComputingUnit(
            cube: Cube,
            item: MultiDimensionAggExpression,
            mainDim: Dimension?,
            filterScope: HashSet<String>
        ): MultiDimensionAggComputingUnit {
            val result = MultiDimensionAggComputingUnit(cube)
            val axes = LinkedHashMap<Dimension, Axis>()
            for (aggItem in item.items) {
                val dim = if (aggItem.dimName.isNotEmpty()) cube.dimensions[aggItem.dimName]
                else mainDim ?: throw Res.getNotSupportedException(Res.ComputingTaskBuilderException_2)
                if (dim.name in filterScope) continue
                val unit = MultiDimensionAggUnit.create(dim, aggItem) ?: continue
                axes.getOrPut(dim) { Axis(dim) }.add(unit)
            }
            axes.values.forEach { result.add(it) }
            if (result.axes.isNotEmpty()) result.check()
            return result
        }
    }
}
