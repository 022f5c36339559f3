/*
 * Turns an optional filter tree into row-index iterators over a table of rowCount rows: either one
 * sequential iterator or iterators that share one Spliterator for parallel reading. createTaskNode
 * translates filters recursively into And, Or and Dimension task nodes, and each node produces a
 * combined index scanner and a combined bitmap from a resource container. Rows are intersected
 * with the container's valid-row bitmap unless it is AllValidQueryBitmap, which is skipped. The
 * spliterator, and with a filter the shared root node, are created lazily on first parallel use,
 * so every buildForParallel call on one plan draws ranges from the same splitter.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter

/**
 * 资源查询执行计划
 *
 * 并行迭代见[ParallelRowIndexIterator]
 *
 * @property rowCount 记录数
 * @property filter 过滤器
 */
class QueryExecutionPlan(private val rowCount: Long, private val filter: Filter?) {
    /**
     * Row count expressed in 64-bit bitmap words, with a partial word rounded up; by the example
     * in ParallelRowIndexIterator, 100 rows give 2 words.
     */
    private val longCount = rowCount.bitCountToLongCount()
    private var _rootNode: ITaskNode? = null
    /**
     * Read only when _spliterator is first initialised, so changing it after the first
     * buildForParallel call has no effect.
     */
    var parallelSegmentLength = Spliterator.defaultSegmentLength
        set(value) {
            require(value > 0) { "value error $value" }
            field = value
        }

    //首次访问时创建分片器，有过滤条件时同时生成根任务节点
    private val _spliterator: Spliterator by lazy {
        // Without a filter the ranges count rows, which ParallelRowIndexIterator converts to
        // words; with a filter they count words, matching the word-based index scanner.
        if (filter == null) {
            Spliterator(rowCount, parallelSegmentLength)
        } else {
            // Set here as a side effect, and buildForParallel relies on it being filled.
            _rootNode = createTaskNode(filter)
            Spliterator(longCount, parallelSegmentLength)
        }
    }

    /**
     * 创建行索引器
     * @param res 资源容器
     * @return 行索引器
     */
    fun build(res: IBitmapResourceContainer): IRowIndexIterator {
        // With no rows there are no words to scan, so the builder returns at once.
        if (rowCount == 0L) return IRowIndexIterator.Empty
        val validQueryBitmap = res.validQueryBitmap
        return if (validQueryBitmap is AllValidQueryBitmap) {
            if (filter == null)
                AllRowIndexIterator(rowCount)
            else {
                val rootNode = createTaskNode(filter)
                // Scans all words from 0; each build call makes a fresh node tree, whereas the
                // parallel path reuses _rootNode.
                val rangeIndexes = IndexIterator(rootNode.createIndexScanner(res), 0L, longCount)
                RowIndexIterator(ValidValueIterator(rootNode.createBitmap(res), rangeIndexes))
            }
        } else
            if (filter == null) {
                // With no filter, the valid-row bitmap alone yields the rows.
                RowIndexIterator(validQueryBitmap.getValidValues(0 until longCount))
            } else {
                val rootNode = createTaskNode(filter)
                val rangeIndexes = IndexIterator(rootNode.createIndexScanner(res), 0L, longCount)
                RowIndexIterator(
                    ValidValueIterator(
                        ImmutableAndBitmap2(rootNode.createBitmap(res), validQueryBitmap),
                        rangeIndexes
                    )
                )
            }
    }

    /**
     * 创建可并行迭代的行索引器
     * @param res 资源容器
     * @return 可并行迭代的行索引器
     */
    fun buildForParallel(res: IBitmapResourceContainer): IRowIndexIterator {
        if (rowCount == 0L) return IRowIndexIterator.Empty
        val validQueryBitmap = res.validQueryBitmap
        return if (validQueryBitmap is AllValidQueryBitmap) {
            if (filter == null)
                AllRowParallelIndexIterator(_spliterator)
            else {
                // _spliterator is evaluated before _rootNode!!, and because filter is non-null its
                // lazy initialisation has already set _rootNode.
                ParallelRowIndexIterator(res, _spliterator, _rootNode!!)
            }
        } else {
            if (filter == null)
                // A null root node selects ParallelRowIndexIterator's branch that converts row
                // ranges to words.
                ParallelRowIndexIterator(res, _spliterator, null, validQueryBitmap)
            else
                ParallelRowIndexIterator(res, _spliterator, _rootNode!!, validQueryBitmap)
        }
    }

    /**
     * 任务节点
     */
    interface ITaskNode {
        fun createIndexScanner(res: IBitmapResourceContainer): IIndexScanner
        fun createBitmap(res: IBitmapResourceContainer): IImmutableBitmap
    }

    /**
     * 任务节点
     * @property filter 过滤器
     * @property children 子节点
     */
    private abstract inner class TaskNode<out T : Filter>(val filter: T) : ITaskNode {
        val children = mutableListOf<ITaskNode>()
        protected fun add(filter: Filter) {
            children.add(createTaskNode(filter))
        }
    }

    /**逻辑与节点**/
    private inner class AndTaskNode(filter: AndFilter) : TaskNode<AndFilter>(filter) {
        init {
            for (child in filter.children) {
                add(child)
            }
        }

        override fun createIndexScanner(res: IBitmapResourceContainer): IIndexScanner {
            // Builds one scanner per child in child order on every call, so each parallel iterator
            // gets scanners of its own.
            return AndIndexScanner(Array(children.size) { children[it].createIndexScanner(res) })
        }

        override fun createBitmap(res: IBitmapResourceContainer): IImmutableBitmap {
            //避免多与运算时的堆分配
            return if (children.size == 2)
                ImmutableAndBitmap2(children[0].createBitmap(res), children[1].createBitmap(res))
            else
                ImmutableAndBitmap(Array(children.size) { children[it].createBitmap(res) })
        }
    }

    /**逻辑或节点**/
    private inner class OrTaskNode(filter: OrFilter) : TaskNode<OrFilter>(filter) {
        init {
            for (child in filter.children) {
                add(child)
            }
        }

        override fun createIndexScanner(res: IBitmapResourceContainer): IIndexScanner {
            return OrIndexScanner(Array(children.size) { children[it].createIndexScanner(res) })
        }

        override fun createBitmap(res: IBitmapResourceContainer): IImmutableBitmap {
            //避免多或运算时的堆分配
            return if (children.size == 2)
                ImmutableOrBitmap2(children[0].createBitmap(res), children[1].createBitmap(res))
            else
                ImmutableOrBitmap(Array(children.size) { children[it].createBitmap(res) })
        }
    }


    /**维度节点**/
    private inner class DimensionTaskNode(filter: DimensionFilter) : TaskNode<DimensionFilter>(filter) {
        override fun createIndexScanner(res: IBitmapResourceContainer): IIndexScanner {
            val members = filter.members
            // An empty member list matches nothing, so the container is not queried.
            if (members.size == 0)
                return EmptyQueryBitmap.indexScanner
            else
                return res.getIndexScanner(filter.dimension, members)
        }

        override fun createBitmap(res: IBitmapResourceContainer): IImmutableBitmap {
            val members = filter.members
            if (members.size == 0)
                return EmptyQueryBitmap
            else
                return res.getImmutableBitmap(filter.dimension, members)
        }
    }

    /**
     * Recurses through nested And and Or filters; any other Filter subtype falls through the when
     * and raises NotSupportedException.
     */
    private fun createTaskNode(filter: Filter): ITaskNode {
        when (filter) {
            is OrFilter -> return OrTaskNode(filter)
            is AndFilter -> return AndTaskNode(filter)
            is DimensionFilter -> return DimensionTaskNode(filter)
        }
        throw NotSupportedException()
    }
}
