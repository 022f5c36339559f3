package kd.bos.olapServer2.collections

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * A live view over the array: later changes of the array show through.
 */
class IntArrayDimensionKeys(override val array: IntArray) : IDimensionKeys {
    override fun get(dimensionIndex: Int): Int = array[dimensionIndex]

    override val count: Int
        get() = array.size

    override fun toString(): String = array.contentToString()
}
