package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * The cube is not partitioned: one partition, position -1, key "".
 */
object EmptyCubePartitionMetadata : ICubePartitionMetadata {
    override fun getPartitionPosition(key: IDimensionKeys): Int = EmptyPartitionItem.position

    override val allPartitionItems: List<IPartitionItem> = listOf(EmptyPartitionItem)
}
