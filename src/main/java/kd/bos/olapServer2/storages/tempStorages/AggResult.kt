package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * A part of an aggregated value at key. targetKeyIndexAtMainCube is the key's row in the main
 * cube, or negative when not known.
 */
class AggResult(val value: Any?, val key: IDimensionKeys, val targetKeyIndexAtMainCube: Long)
