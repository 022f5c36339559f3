package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * A computed target value; targetKeyIndexAtMainCube is the target's row in the main cube, or negative when unknown.
 */
class ComputingResult(measureValue: Any?) {
    var measureValue: Any? = measureValue
        internal set

    var targetKeyIndexAtMainCube: Long = -2L
}

/**
 * A cursor over computed targets: call next() first, then read the properties while it returns true.
 */
interface IComputingResultIterator {
    fun next(): Boolean
    val mainCubeRowIndex: Long
    val targetValue: Any?
    val targetKey: IDimensionKeys
}

class KeyValueEntry<K, V>(val key: K, val value: V)

class MutableKeyValueEntry<K, V>(var key: K, var value: V)

data class KeyIndexEntry<K>(val key: K, val value: Long)
