package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface ICubePartitionMetadata {
    /**
     * Position of the partition that holds the row with this (full cube) key.
     */
    fun getPartitionPosition(key: IDimensionKeys): Int

    /**
     * Every partition the partition dimensions allow, indexed by position.
     */
    val allPartitionItems: List<IPartitionItem>
}
