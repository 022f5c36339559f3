package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.computingEngine.ComputingTargetKeyBuilder
import kd.bos.olapServer2.computingEngine.FactorUnit
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * Collects the factors of the units that fix one dimension only.
 */
internal class CollectSimpleFactorTask(ws: ComputingWorkspace, units: UnitDependencyMapperContainer.UnitContainer) :
    CollectFactorTask(ws, units, true) {
    override fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>): IKeyUnitPairIterator =
        FactorTargetIterator(computingWorkspace, units, rowsItr)
}

internal class CollectComplexFactorTask(ws: ComputingWorkspace, units: UnitDependencyMapperContainer.UnitContainer) :
    CollectFactorTask(ws, units, false) {
    override fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>): IKeyUnitPairIterator =
        FactorTargetIterator(computingWorkspace, units, rowsItr)
}

/**
 * Each factor cell read from the main cube goes to every unit that depends on it, at each target key the unit
 * derives from the cell.
 */
private class FactorTargetIterator(
    computingWorkspace: ComputingWorkspace,
    units: UnitDependencyMapperContainer.UnitContainer,
    private val source: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>
) : IKeyUnitPairIterator {
    private val mapper = units.createMapper()
    private val keyBuilder = ComputingTargetKeyBuilder(computingWorkspace.cube, computingWorkspace.computingLevel.filter)
    private val _unitsItr = source.flat { mapper.getDependencyComputingUnits(it.current.key) }
    private val _targetItr = _unitsItr.flat {
        val factorUnit = it.current
        keyBuilder.buildTargetKey(source.current.key, factorUnit.unit.target, factorUnit.factor.data)
    }

    override val factorUnit: FactorUnit get() = _unitsItr.current
    override val targetKey: IDimensionKeys get() = _targetItr.current
    override val value: Any? get() = source.current.value

    /**
     * Whether the target exists in the main cube is not known here.
     */
    override val targetKeyIndexAtMainCube: Long get() = -2
    override val writeNullToCube: Boolean get() = false

    override fun next(): Boolean = _targetItr.next()
}
