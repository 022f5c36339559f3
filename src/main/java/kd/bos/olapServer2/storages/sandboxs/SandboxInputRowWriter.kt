/*
 * Routes sandbox writes into a shared SandboxInputRowList, storing only the first measure value of
 * each write. The list's write lock is taken at construction and held until close. A writer on the
 * real workspace is kept open only to look up key indexes for addOrUpdate. Redo, rollback and key
 * lookup by callers throw.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.createManagedResource
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

internal class SandboxInputRowWriter(private val sandBoxList: SandboxInputRowList,
                                     cubeWorkspace: CubeWorkspace,
                                     override val strategy: IAddOrUpdateStrategy<IMeasureValues>?) : IInputRowWriter {
    private val realCubeIndexMap: IInputRowWriter
    private val _writeLock: Closeable

    init {
        createManagedResource {
            // Opened with a null strategy; it is used only for getKeyIndex and never writes to the
            // real cube.
            realCubeIndexMap = put(cubeWorkspace.createWriter(null))
            // Held for the writer's whole life, so a second writer on the same list is governed by
            // this lock until close.
            _writeLock = sandBoxList.writeLock
        }
    }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        // Any measures after index 0 are dropped. The lambda resolves the key's row index in the
        // real cube.
        return sandBoxList.addOrUpdate(key, value[0]) { k -> this.realCubeIndexMap.getKeyIndex(k) }
    }

    override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
        // Unlike addOrUpdate, no real-cube index lookup is passed.
        sandBoxList.addOrUpdate4Calc(key, value[0])
    }

    override fun add4Calc(key: IDimensionKeys, values: IMeasureValues) {
        throw SandboxUtils.notSupportedException("add4Calc")
    }

    override fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        throw SandboxUtils.notSupportedException("add4Redo")
    }

    override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
        sandBoxList.update4Calc(rowIndex, values[0])
    }

    override fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues) {
        throw SandboxUtils.notSupportedException("update4Redo")
    }

    override fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean {
        throw NotSupportedException()
    }

    override fun rollback(partitionId: Int, rowIndex: Long, undoTid: Long, undoValues: IMeasureValues) {
        throw NotSupportedException()
    }

    override fun getKeyIndex(key: IDimensionKeys): Long {
        throw SandboxUtils.notSupportedException("getKeyIndex")
    }



    override fun force() {
        // Flushes only the sandbox list; the real workspace writer is not forced.
        sandBoxList.flush()
    }

    override fun close() {
        // The real writer closes before the write lock is released.
        realCubeIndexMap.close()
        _writeLock.close()
    }


}
