package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube

/**
 * A key that is written in place: one member position per cube dimension.
 */
class SimpleRowKey(cube: Cube, override val array: IntArray) : IDimensionKeys {
    constructor(cube: Cube) : this(cube, IntArray(cube.dimensions.count))

    override fun get(dimensionIndex: Int): Int = array[dimensionIndex]

    override val count: Int
        get() = array.size

    override fun toString(): String = array.joinToString(",", "[", "]")
}
