/*
 * Iterates the partition workspaces and gets or creates one by position or key.
 */
package kd.bos.olapServer2.storages

interface IPartitionCubeWorkspaceCollection<out T : AbstractCubeWorkspace> : Iterable<T> {
    fun getOrCreate(partitionPosition: Int): T

    fun getOrCreate(partitionKey: String): T

    fun getMaxPartitionSize(): Int
}
