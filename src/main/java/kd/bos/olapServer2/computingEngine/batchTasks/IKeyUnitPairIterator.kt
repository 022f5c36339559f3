package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.computingEngine.FactorUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * One (target key, factor of a unit, value) triple per step.
 */
interface IKeyUnitPairIterator : IIterator {
    val factorUnit: FactorUnit
    val targetKey: IDimensionKeys
    val value: Any?
    val targetKeyIndexAtMainCube: Long
    val writeNullToCube: Boolean
}
