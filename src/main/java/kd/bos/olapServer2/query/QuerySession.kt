/*
 * Holds a query, its filter and the workspace, and turns them into row index iterators through
 * QueryExecutionPlan. build makes a fresh plan on each call, while buildForParallel makes one plan
 * that all callers share. Either path records the dimension members named by the filter, so
 * getDimensionFilterMembers can answer afterwards. Before any build it returns null.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.ILongIterator
import kd.bos.olapServer2.computingEngine.batchTasks.LongBatchLockedResourceIterator
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.pools.TaskResourceContainer

class QuerySession(val workspace: AbstractCubeWorkspace, val query: Query, private val filter: Filter?) {
    private val top = query.top
    private val dimensionFilterMembersCache:
            MutableMap<Dimension, Collection<Member>> = HashMap()
    @Volatile
    private var _sharedQueryExecutionPlan: QueryExecutionPlan? = null
    private var _parallelSegmentLength: Long = Spliterator.defaultSegmentLength
    @Volatile
    private var _sharedRowIndexItr: IRowIndexIterator? = null

    constructor(workspace: AbstractCubeWorkspace, query: Query) : this(workspace, query, query.filter)

    fun build(res: TaskResourceContainer, rowCount: Long): IRowIndexIterator {
        val plan = QueryExecutionPlan(rowCount, this.filter)

        val result = plan.build(res)

        buildSelectFields()

        return result
    }

    /**
     * Only a top-level DimensionFilter, or the direct DimensionFilter children of an AndFilter,
     * are recorded. Any other filter shape leaves the cache empty.
     */
    private fun buildSelectFields() {
        if (this.filter is DimensionFilter) {
            this.dimensionFilterMembersCache[this.filter.dimension] = this.filter.members
        } else if (this.filter is AndFilter) {
            for (filter in this.filter.children) {
                if (filter is DimensionFilter) {
                    this.dimensionFilterMembersCache[filter.dimension] = filter.members
                }
            }
        }
    }

    fun getDimensionFilterMembers(dimension: Dimension): Collection<Member>? {
        return dimensionFilterMembersCache[dimension]
    }

    var parallelSegmentLength: Long
        get() {
            return _parallelSegmentLength
        }
        set(value) {
            require(value > 0) { "value error $value" }
            _parallelSegmentLength = value
        }

    /**
     * The first caller builds the plan under the lock, and later callers pick it up through the
     * volatile field. Small inputs get one shared iterator, wrapped per caller in a
     * LongBatchLockedResourceIterator. Large inputs get a per-thread iterator from the shared
     * plan.
     */
    fun buildForParallel(resProvider: ITaskResourceContainerProvider, rowCount: Long): IRowIndexIterator {
        require(this.top == 0L) { "top value must equals zero." }

        val queryPlan = this._sharedQueryExecutionPlan ?: synchronized(this) {
            this._sharedQueryExecutionPlan ?: run {
                val queryPlan = QueryExecutionPlan(rowCount, this.filter)
                // The segment length is read only here. Setting parallelSegmentLength after the
                // first parallel build leaves the shared plan unchanged.
                queryPlan.parallelSegmentLength = this._parallelSegmentLength
                buildSelectFields()
                if (rowCount < Spliterator.maxBatchLockLoadRowCount) {
                    val queryResContainer = resProvider.sharedResourceContainer
                    // This is assigned before the plan field, so a thread that sees the plan
                    // through its volatile read also sees the shared iterator.
                    this._sharedRowIndexItr = queryPlan.build(queryResContainer)
                }
                this._sharedQueryExecutionPlan = queryPlan
                queryPlan
            }
        }

        val sharedRowIndexItr = this._sharedRowIndexItr
        if (sharedRowIndexItr == null) {
            val resContainer = resProvider.currentThreadResourceContainer
            return queryPlan.buildForParallel(resContainer)
        }

        return LongBatchLockedResourceIterator(sharedRowIndexItr)
    }
}
