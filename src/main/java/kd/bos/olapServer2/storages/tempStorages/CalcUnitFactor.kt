package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * A factor value of the unit unitSequence at a target key. factorId -1 only marks the target;
 * targetKeyIndexAtMainCube is the target's row in the main cube, or negative when not known.
 */
class CalcUnitFactor(
    val targetKey: IDimensionKeys,
    val unitSequence: Int,
    val targetKeyIndexAtMainCube: Long,
    val factorId: Int,
    val value: Any?
)
