/*
 * Splits one cube query into per-partition tasks and hands them out to readers. The init block
 * optimizes the query filter and stores the result back on the shared query. It then walks the
 * partition workspaces that match the filter. For each workspace with rows, it wraps a
 * QuerySession in a PartitionConcurrentQueryTask. Each reader made by createReader claims tasks
 * through the getNext methods, passing the index it last held. close closes every task.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.query.match.MatchCubeWorkspaceIterator
import kd.bos.olapServer2.query.models.ModelOptimizer
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

/**
 * 分区查询会话
 */
class PartitionQuerySession(val cube: Cube,
                            val query: Query,
                            subCubeWorkspaces: Array<PartitionCubeWorkspace>,
                            val isParallel: Boolean) : IQuerySession {

    /**
     * 子查询请求
     */
    private val _cubeQueryPartitions: Array<PartitionConcurrentQueryTask>

    /**
     * 获取下一个子查询分区请求
     */
    internal fun getNextCubeQueryPartitionOnFirstLoop(currentIndex: Int): PartitionConcurrentQueryTask? {
        // Scans only positions after currentIndex, so -1 starts at the front. A task failing
        // canQuickEnter is passed over without calling tryEnter. Returns null when no later task
        // is entered.
        for (i in currentIndex + 1..this._cubeQueryPartitions.size - 1) {
            val selectedPartition = this._cubeQueryPartitions[i]
            if (!selectedPartition.canQuickEnter()) {
                continue
            }
            if (selectedPartition.tryEnter()) {
                return selectedPartition
            }
        }
        return null
    }

    /**
     * 获取下一个子查询分区请求
     */
    internal fun getNextCubeQueryPartition(currentIndex: Int): PartitionConcurrentQueryTask? {
        // Same scan without the canQuickEnter pre-check, so any later task accepted by tryEnter is
        // returned.
        for (i in currentIndex + 1..this._cubeQueryPartitions.size - 1) {
            if (this._cubeQueryPartitions[i].tryEnter()) {
                return _cubeQueryPartitions[i]
            }
        }
        return null
    }

    override fun createReader(): IQueryReader {
        return PartitionQueryReader(this)
    }

    override fun close() {
        for (item in this._cubeQueryPartitions) {
            item.close()
        }
    }

    init {
        query.filter = ModelOptimizer(query.filter).optimize()
        val matchPartitionQueryIterator = MatchCubeWorkspaceIterator(query.filter, cube, subCubeWorkspaces)
        val bufList = ArrayList<PartitionConcurrentQueryTask>()
        var index = 0
        while (matchPartitionQueryIterator.next()) {
            val subWorkspace = matchPartitionQueryIterator.curWorkspace
            val partitionFilter = matchPartitionQueryIterator.curFilter
            // Empty partitions get no task, and index advances only for kept ones. As a result
            // each task's index equals its array position, which the currentIndex scans depend on.
            if (subWorkspace.rowCount > 0) {
                val session = QuerySession(subWorkspace, query, partitionFilter)
                bufList.add(PartitionConcurrentQueryTask(session, index++, subWorkspace))
            }
        }
        this._cubeQueryPartitions = bufList.toTypedArray()
    }
}
