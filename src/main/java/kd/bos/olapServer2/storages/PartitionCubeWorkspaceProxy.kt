/*
 * Keeps a concurrent map from partition key to workspace. The map is filled at construction from
 * the subfolders whose names resolve to a current partition item, and later on demand by
 * getOrCreate. Row counts, gc, close, tid clearing and metadata events go to each open partition.
 * Writers receive the proxy, and query sessions get a snapshot of the open partitions. A metadata
 * update resolves every key again and closes the partitions whose key no longer matches.
 */
package kd.bos.olapServer2.storages

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IPartitionItem
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.PartitionQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * A partitioned cube: one PartitionCubeWorkspace per partition that holds rows, each in the
 * folder path/partitionKey. The partitions on disk are opened with the proxy.
 */
class PartitionCubeWorkspaceProxy(
    private val owner: CubeWorkspace,
    metadataBase: IMetadataDatabase,
    private val path: String,
    override val transactionManager: TransactionManager
) : ICubeWorkspaceProxy, IPartitionCubeWorkspaceCollection<PartitionCubeWorkspace> {

    /**
     * Keyed by IPartitionItem.key. Lookups take no lock, while creation is serialized on this map
     * in getOrCreate.
     */
    private val _partitions = ConcurrentHashMap<String, PartitionCubeWorkspace>()

    override val metadataStorage: ICubeMetadataStorage = PartitionCubeMetadataStorage(metadataBase)

    private val metadata: Cube
        get() = owner.metadata

    init {
        // listFiles returns null when path is missing or not a folder, so a fresh cube opens with
        // no partitions. Folders whose names do not resolve to a partition item are skipped.
        File(path).listFiles()?.forEach {
            if (it.isDirectory && tryGetPartitionItem(metadata, it.name) != null) getOrCreate(it.name)
        }
    }

    /**
     * Counts only the partitions opened so far; a partition never opened adds nothing.
     */
    override val rowCount: Long
        get() = _partitions.values.sumOf { it.rowCount }

    override fun gc(metadataLock: ICubeMetadataLock) {
        _partitions.values.forEach { it.gc(owner.healthReports, metadataLock) }
    }

    override fun close() {
        _partitions.values.forEach { it.close() }
    }

    override fun createWriter(
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        transaction: WriteTransaction?,
        withLock: Boolean
    ): IInputRowWriter = PartitionInputRowWriter(owner, transaction, strategy, this, withLock)

    /**
     * The session gets the partitions open at this moment; partitions created afterwards are not
     * part of it.
     */
    override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession =
        PartitionQuerySession(metadata, query, _partitions.values.toTypedArray(), isParallel)

    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        // Each key is resolved against newMetadata. If it no longer maps to an item with the same
        // key, the partition is closed and removed; otherwise it takes the new partition cube
        // metadata and item. ConcurrentHashMap allows removal while iterating.
        for ((key, partition) in _partitions) {
            val item = tryGetPartitionItem(newMetadata, key)
            if (item == null) {
                partition.close()
                _partitions.remove(key)
            } else {
                partition.onMetadataUpdated(newMetadata.getPartitionCubeMetadata(item))
                partition.partitionItem = item
            }
        }
        return this
    }

    /**
     * Values follow the map's iteration order, not partition positions.
     */
    override val partitionRowSizeSnapshot: LongArray
        get() = _partitions.values.map { it.rowCount }.toLongArray()

    override fun clearTidMap() {
        _partitions.values.forEach { it.clearTidMap() }
    }

    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
        get() = this

    override fun getOrCreate(partitionPosition: Int): PartitionCubeWorkspace =
        getOrCreate(metadata.partition.allPartitionItems[partitionPosition])

    /**
     * An unknown or malformed key makes requireNotNull throw IllegalArgumentException with the key
     * as message.
     */
    override fun getOrCreate(partitionKey: String): PartitionCubeWorkspace =
        _partitions[partitionKey] ?: getOrCreate(requireNotNull(tryGetPartitionItem(metadata, partitionKey)) { partitionKey })

    /**
     * The lock-free lookup serves existing partitions. getOrPut under the lock ensures that racing
     * threads create the folder and workspace for a key only once.
     */
    private fun getOrCreate(item: IPartitionItem): PartitionCubeWorkspace {
        _partitions[item.key]?.let { return it }
        synchronized(_partitions) {
            return _partitions.getOrPut(item.key) {
                val partitionPath = Paths.get(path, item.key).toString()
                File(partitionPath).mkdirs()
                PartitionCubeWorkspace(metadata.getPartitionCubeMetadata(item), partitionPath, item)
            }
        }
    }

    override fun getMaxPartitionSize(): Int = metadata.partition.allPartitionItems.size

    override fun iterator(): Iterator<PartitionCubeWorkspace> = _partitions.values.toList().iterator()

    /**
     * A partition key is the member positions of the trailing partition dimensions joined by '_'.
     */
    private fun tryGetPartitionItem(cube: Cube, partitionKey: String): IPartitionItem? {
        // A part that is not an integer makes the whole function return null through the non-local
        // return inside map. Example: "3_7" gives positions [3, 7].
        val positions = partitionKey.split('_').map { it.toIntOrNull() ?: return null }
        val array = IntArray(cube.dimensions.count)
        if (positions.size > array.size) return null
        // Right-aligns the positions onto the trailing dimensions. With 5 dimensions and key
        // "3_7", array becomes [0, 0, 0, 3, 7], and the leading dimensions stay 0.
        positions.forEachIndexed { i, p -> array[array.size - positions.size + i] = p }
        val items = cube.partition.allPartitionItems
        val position = cube.partition.getPartitionPosition(SimpleRowKey(cube, array))
        if (position < 0 || position >= items.size) return null
        // Requiring the found item to carry exactly this key rejects strings that parse to the
        // same positions but differ in text.
        return items[position].takeIf { it.key == partitionKey }
    }

    /**
     * Metadata goes to the metadata database; events go to every partition's storage.
     */
    private inner class PartitionCubeMetadataStorage(private val _metadataBase: IMetadataDatabase) : ICubeMetadataStorage, IMetadataDatabase {
        /**
         * Building, copying, file listing and closing go straight to the shared metadata database.
         */
        override fun build(): Cube = _metadataBase.build()

        override fun close() {
            _metadataBase.close()
        }

        override fun copyTo(targetPath: String) {
            _metadataBase.copyTo(targetPath)
        }

        override fun createWriterContext(): IMetadataWriterContext = _metadataBase.createWriterContext()

        override fun getFileNames(): Array<String> = _metadataBase.getFileNames()

        override fun invokeEvent(event: MetadataEvent) {
            // Only the partitions open at the time of the event receive it.
            _partitions.values.forEach { it.metadataStorage.invokeEvent(event) }
        }
    }
}
