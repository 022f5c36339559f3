package kd.bos.olapServer2.selects

import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

/**
 * One partition's share of a partitioned query. Readers enter it to read the partition; a
 * parallel reader that runs out of rows marks it finished, since the partition's rows were then
 * all handed out. The row count is taken, and the data read lock held, from creation to close.
 */
internal class PartitionConcurrentQueryTask(
    private val session: QuerySession,
    val index: Int,
    private val workspace: PartitionCubeWorkspace
) : Closeable {
    private val _readLock: Closeable = workspace.dataLock.getReadLock()
    private val _rowCount = workspace.rowCount
    private val _resources = TaskResources(workspace, _rowCount)
    private val _readerCount = AtomicInteger(0)

    @Volatile
    private var _finished = false

    fun canQuickEnter(): Boolean = !_finished && _readerCount.get() == 0

    fun tryEnter(): Boolean {
        if (_finished) return false
        _readerCount.incrementAndGet()
        return true
    }

    fun createReader(isParallel: Boolean): IQueryReader {
        val res = _resources.create()
        val itr = if (isParallel) session.buildForParallel(_resources.provider(res), _rowCount) else session.build(res, _rowCount)
        return CubeQueryReader(workspace, session.query, _rowCount, itr, workspace.partitionItem)
    }

    fun exit(finished: Boolean) {
        if (finished) _finished = true
        _readerCount.decrementAndGet()
    }

    override fun close() {
        _finished = true
        try {
            _resources.close()
        } finally {
            _readLock.close()
        }
    }
}
