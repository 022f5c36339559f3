/*
 * Gives a sandbox view of a real cube workspace: writes go into a SandboxInputRowList drawn from a
 * temporary buffer pool, never into the real workspace. Writers and query sessions both get that
 * same list together with the real workspace. Metadata storage wraps the real cube's metadata.
 * Closing releases the list and then the metadata lock handed in by the creator. Partition, redo
 * and transaction-id operations throw.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.createManagedResource
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.query.sandboxs.SandboxQuerySession
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.ICubeMetadataLock
import kd.bos.olapServer2.storages.ICubeMetadataStorage
import kd.bos.olapServer2.storages.ICubeWorkspaceProxy
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.IPartitionCubeWorkspaceCollection
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * The proxy takes ownership of metadataLockInstance; it is released only in close().
 */
internal class SandboxCubeWorkspaceProxy(private val realCubeWorkspace: CubeWorkspace,
                                         private val tempPool: ByteBufferResourcePool,
                                         private val metadataLockInstance: Closeable) : ICubeWorkspaceProxy {

    private val sandBoxList: SandboxInputRowList

    override val metadataStorage: ICubeMetadataStorage

    override val transactionManager:TransactionManager;

    init {
        createManagedResource {
            sandBoxList=put(SandboxInputRowList(realCubeWorkspace, tempPool))
            metadataStorage=put(SandboxCubeMetadataStorage(realCubeWorkspace.metadata))
            transactionManager=TransactionManager(0L, realCubeWorkspace)
        }
    }

    override fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?, transaction: WriteTransaction?, withLock: Boolean): IInputRowWriter {
        // Sandbox writes never join a write transaction, so any non-null transaction fails with
        // IllegalArgumentException; withLock is not used.
        require(transaction == null)
        return SandboxInputRowWriter(sandBoxList, realCubeWorkspace, strategy)
    }

    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
        get() = throw SandboxUtils.notSupportedException("partitionWorkspaces")

    /**
     * Counts only the sandbox list's rows, not the real workspace's rows.
     */
    override val rowCount: Long
        get() = sandBoxList.rowCount

    /**
     * Sandbox lifetime is handled by SandboxWorkspaceCollection.gc, not here.
     */
    override fun gc(metadataLock: ICubeMetadataLock) {
        //do nothing
    }

    override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
        // Gets the same list that writers fill, so a session can reach rows written before it was
        // created.
        return SandboxQuerySession(query, realCubeWorkspace, isParallel, sandBoxList)
    }

    override val partitionRowSizeSnapshot: LongArray
        get() = throw SandboxUtils.notSupportedException("getPartitionRowSizeSnapshot")


    override fun clearTidMap() {
        throw NotSupportedException();
    }

    override fun close() {
        // The list is closed before the metadata read lock is released.
        sandBoxList.close()
        metadataLockInstance.close()
    }

    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        // Keeps the same proxy and sandbox rows when metadata changes; nothing is rebuilt.
        return this;
    }
}
