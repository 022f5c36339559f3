/*
 * Presents a single BasicCubeWorkspace as both a workspace proxy and a partition collection with
 * exactly one entry. Writers, query sessions, gc, close and metadata updates are forwarded to that
 * one workspace. It is built at construction from the owner's metadata. Partition lookups accept
 * only the single-partition position or key and return that workspace. Metadata operations go to
 * the metadata database, except events, which are sent to the real workspace's own metadata
 * storage.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.selects.BasicQuerySession
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * 工作目录内的Cube空间，该对象内仅有一个Partition
 *
 * @param owner 对应的CubeWorkspace
 * @param path  工作目录
 */
class BasicCubeWorkspaceProxy(
    private val owner: CubeWorkspace,
    metadataBase: IMetadataDatabase,
    path: String,
    override val transactionManager: TransactionManager
) : ICubeWorkspaceProxy, IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace> {
    private val _realWorkspace: BasicCubeWorkspace
    override val metadataStorage: ICubeMetadataStorage

    override val rowCount: Long
        get() = _realWorkspace.rowCount

    override fun gc(metadataLock: ICubeMetadataLock) {
        _realWorkspace.gc(owner.healthReports, metadataLock)
    }

    override fun close() {
        _realWorkspace.close()
    }

    override fun createWriter(
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        transaction: WriteTransaction?,
        withLock: Boolean
    ): IInputRowWriter {
        // When withLock is false, the writer is given null instead of the workspace's data lock.
        val dataLock = if (withLock) _realWorkspace.dataLock else null
        return BasicInputRowWriter(
            owner,
            _realWorkspace,
            transaction,
            strategy,
            dataLock
        )
    }

    override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
        return BasicQuerySession(_realWorkspace, query, isParallel)
    }

    /**
     * The workspace swaps its pool in place, so this same proxy stays valid and is returned.
     */
    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        _realWorkspace.onMetadataUpdated(newMetadata)
        return this
    }

    /**
     * With one partition, the snapshot is a one-element array holding the current row count.
     */
    override val partitionRowSizeSnapshot: LongArray get() {
        val size = _realWorkspace.rowCount
        return longArrayOf(size)
    }

    override fun clearTidMap() {
        _realWorkspace.clearTidMap()
    }

    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace> get() {
        return this
    }

    private inline val metadata: Cube
        get() = owner.metadata

    /**
     * Only position -1 is accepted; any other value fails require with IllegalArgumentException.
     */
    override fun getOrCreate(partitionPosition: Int): AbstractCubeWorkspace {
        require(partitionPosition == -1)
        return _realWorkspace
    }

    override fun getOrCreate(partitionKey: String): AbstractCubeWorkspace {
        require(partitionKey == "")
        return _realWorkspace
    }

    /**
     * Agrees with iterator and getOrCreate, which only ever hand out the one workspace.
     */
    override fun getMaxPartitionSize(): Int {
        return 1
    }

    override fun iterator(): Iterator<AbstractCubeWorkspace> {
        return listOf<AbstractCubeWorkspace>(_realWorkspace).iterator()
    }

    /**
     * Metadata storage for the single-partition case. Build, close, copy, writer context and file
     * names all delegate to the metadata database.
     */
    private class BasicCubeMetadataStorage(
        private val _metadataBase: IMetadataDatabase,
        private val _realCubeWorkspace: AbstractCubeWorkspace
    ) : ICubeMetadataStorage, IMetadataDatabase {
        override fun build(): Cube {
            return _metadataBase.build()
        }

        override fun close() {
            _metadataBase.close()
        }

        override fun copyTo(targetPath: String) {
            _metadataBase.copyTo(targetPath)
        }

        override fun createWriterContext(): IMetadataWriterContext {
            return _metadataBase.createWriterContext()
        }

        override fun getFileNames(): Array<String> {
            return _metadataBase.getFileNames()
        }

        override fun invokeEvent(event: MetadataEvent) {
            // Reads metadataStorage on each call, so after onMetadataUpdated events reach the
            // storage built for the new pool.
            _realCubeWorkspace.metadataStorage.invokeEvent(event)
        }
    }

    /**
     * @param owner     对应的CubeWorkspace
     * @param path      工作目录
     */
    init {
        // The owner's metadata is read once here. The storage wrapper needs _realWorkspace, which
        // is why this order is required.
        _realWorkspace = BasicCubeWorkspace(metadata, path)
        metadataStorage = BasicCubeMetadataStorage(metadataBase, _realWorkspace)
    }
}
