package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IPartitionItem

/**
 * The rows of one partition, in the folder named by the partition key. metadata is the partition
 * cube, which lacks the partition dimensions.
 */
class PartitionCubeWorkspace(metadata: Cube, path: String, partitionItem: IPartitionItem) : AbstractCubeWorkspace(metadata, path) {
    /**
     * Replaced when the cube's metadata changes, since positions follow the member counts.
     */
    @Volatile
    var partitionItem: IPartitionItem = partitionItem
        internal set
}
