package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube

/**
 * Shows a key of the whole cube in the layout of a partition cube. The partition dimensions are the
 * trailing ones, so the partition cube's dimensions are the leading positions of the key.
 */
class MarkDimensionKeys(cube: Cube, var baseKeys: IDimensionKeys) : IDimensionKeys {
    override val count: Int = cube.dimensions.count

    override fun get(dimensionIndex: Int): Int = baseKeys[dimensionIndex]

    override val array: IntArray
        get() = IntArray(count) { baseKeys[it] }
}
