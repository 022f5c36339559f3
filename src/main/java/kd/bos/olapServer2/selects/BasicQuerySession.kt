package kd.bos.olapServer2.selects

import java.io.Closeable

import kd.bos.olapServer2.query.ITaskResourceContainerProvider
import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.pools.TaskResourceContainer

/**
 * The query session of a workspace with one partition. The row count is taken when the session
 * opens, and the data read lock is held until it closes. Each reader gets its own resource
 * container; a parallel session shares the rows among its readers.
 */
class BasicQuerySession(
    private val workspace: AbstractCubeWorkspace,
    val query: Query,
    private val isParallel: Boolean
) : IQuerySession {
    private val _readLock: Closeable = workspace.dataLock.getReadLock()
    private val _rowCount = workspace.rowCount
    private val _session = QuerySession(workspace, query)
    private val _resources = TaskResources(workspace, _rowCount)

    override fun createReader(): IQueryReader {
        val res = _resources.create()
        val itr = if (isParallel) _session.buildForParallel(_resources.provider(res), _rowCount) else _session.build(res, _rowCount)
        return CubeQueryReader(workspace, query, _rowCount, itr)
    }

    override fun close() {
        try {
            _resources.close()
        } finally {
            _readLock.close()
        }
    }
}

/**
 * The resource containers made for one workspace snapshot; all are closed together.
 */
internal class TaskResources(private val workspace: AbstractCubeWorkspace, private val rowCount: Long) : Closeable {
    private val _list = ArrayList<TaskResourceContainer>()
    private val _shared: TaskResourceContainer by lazy { create() }

    fun create(): TaskResourceContainer {
        val res = TaskResourceContainer(workspace, rowCount)
        synchronized(_list) { _list.add(res) }
        return res
    }

    fun provider(current: TaskResourceContainer): ITaskResourceContainerProvider = object : ITaskResourceContainerProvider {
        override val currentThreadResourceContainer: TaskResourceContainer
            get() = current
        override val sharedResourceContainer: TaskResourceContainer
            get() = _shared
    }

    override fun close() {
        val list = synchronized(_list) { ArrayList(_list).also { _list.clear() } }
        for (res in list) res.close()
    }
}
