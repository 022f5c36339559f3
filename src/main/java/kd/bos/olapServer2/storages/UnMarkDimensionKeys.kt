package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IPartitionItem

/**
 * Shows a key of a partition in the layout of the whole cube: the trailing partition dimensions
 * take the members the partition item fixes.
 */
class UnMarkDimensionKeys(cube: Cube, partitionItem: IPartitionItem, private val partitionKeys: IDimensionKeys) : IDimensionKeys {
    private val dimensions = cube.dimensions
    private val fixedPositions = IntArray(dimensions.count - partitionKeys.count) {
        partitionItem.getFixedMember(dimensions[partitionKeys.count + it]).position
    }

    override val count: Int
        get() = dimensions.count

    override fun get(dimensionIndex: Int): Int =
        if (dimensionIndex < partitionKeys.count) partitionKeys[dimensionIndex]
        else fixedPositions[dimensionIndex - partitionKeys.count]

    override val array: IntArray
        get() = IntArray(count) { get(it) }
}
