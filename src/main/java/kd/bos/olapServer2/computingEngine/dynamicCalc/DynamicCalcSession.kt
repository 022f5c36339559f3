/*
 * Answers a query that touches dynamically calculated members by running an inner query over base
 * cells and deriving the computed cells from them. Each reader streams base rows in batches and
 * maps every row to its targets through DynamicCalcAggMapper. Stored targets are emitted directly,
 * while computed ones are accumulated into a per-reader temp cube. When a reader runs out of
 * stored rows, it submits its temp cube to a shared MergeTask and waits until every reader created
 * so far has ended; it then streams the merged result. Reader counts and the published merge
 * result are coordinated through one lock and its condition.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer2.computingEngine.batchTasks.FlatMapIterator
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.batchTasks.filterSource
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MergeTask
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.SelectWorkerStater
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * Owns the inner query session and the computing workspace; close releases both, so it must
 * outlive every reader it creates.
 */
class DynamicCalcSession(
    val cubeWorkspace: CubeWorkspace,
    resourcePool: ByteBufferResourcePool,
    private val query: Query,
    private val expandedFilterUnit: ExpandedDimensionFilter,
    isParallel: Boolean,
    isSimpleFilter: Boolean
) : IQuerySession, Closeable {
    private val _realQuerySession: IQuerySession
    private val _mapper: DynamicCalcAggMapper
    private val _computingWorkspace: DynamicCalcWorkspace

    /**
     * Shared by all readers; temp cubes submitted by different readers are combined by adding
     * values that fall under equal keys.
     */
    private val _mergeTask = MergeTask<IDimensionKeys, Any>(AggAddOrUpdateStrategy2())
    private val _oneMemberDimensions: IntArray?

    @Volatile
    private var _mergeResult: Iterator<Map.Entry<IDimensionKeys, Any>>? = null
    /**
     * Readers handed out so far, incremented under _statesLock.
     */
    @Volatile
    private var _readerCount: Int = 0
    /**
     * Readers that have closed their inner query reader. When it equals _readerCount, the merge
     * result is published and waiters are woken.
     */
    @Volatile
    private var _endReaderCount: Int = 0
    private val _statesLock = ReentrantLock()
    private val _finished = _statesLock.newCondition()

    /**
     * Uses the workspace temp pool and expands the query filter itself, with isSimpleFilter set to
     * false.
     */
    constructor(cubeWorkspace: CubeWorkspace, olapWorkspace: OlapWorkspace, query: Query, isParallel: Boolean)
            : this(
        cubeWorkspace,
        olapWorkspace.tempPool,
        query,
        ExpandedDimensionFilter(
            cubeWorkspace.metadata,
            query.filter,
            query.includeDynamicMemberWhenNullFilter
        ),
        isParallel,
        false
    )

    /**
     * Only valid when the expanded filter has dynamic calculation units; the inner query reads
     * every dimension and only the query's first measure, using the expanded filter, so all base
     * cells that feed a computed member are visited.
     */
    init {
        require(expandedFilterUnit.containDynamicCalc)
        val cube = cubeWorkspace.metadata
        val newQuery = Query().apply {
            dimensions.addAll(cube.dimensions)
            measures.add(query.measures[0])
            filter = expandedFilterUnit.expandedFilter
        }
        // The inner session reads base cells under the expanded filter, not the caller's original
        // filter.
        _realQuerySession = cubeWorkspace.createQuerySession(newQuery, isParallel)
        val storedFilterBuilder = AggShieldRuleFilterBuilder(cube, true)
        storedFilterBuilder.scanForDynamicCalc(
            expandedFilterUnit.dynamicCalcUnit,
            expandedFilterUnit.matchBitmapTypes,
            newQuery.filter
        )
        // Derived from the expanded filter and shared by every reader's row key cache and
        // RowKeyReader.
        _oneMemberDimensions = RowKeyReader.getOneMembersArray(cube, newQuery.filter)
        _mapper = DynamicCalcAggMapper(
            expandedFilterUnit.dynamicCalcUnit,
            cube,
            storedFilterBuilder.storedFilter,
            query.filter ?: AlwaysTrueDimensionKeysFilter,
            storedFilterBuilder.aggShieldRuleMasker,
            isSimpleFilter
        )
        // Supplies each reader with its own computing resource and temp cube.
        _computingWorkspace = DynamicCalcWorkspace(cube, resourcePool)
    }

    /**
     * Checked once without the lock and again under it. Once any reader has ended, later callers
     * get EmptyDynamicCalcReader, because the merge may already be running without their
     * contribution.
     */
    fun createDynamicCalcReader(): IDynamicCalcReader {
        if (_endReaderCount > 0) {
            return EmptyDynamicCalcReader
        }
        _statesLock.withLock {
            if (_endReaderCount > 0) {
                return EmptyDynamicCalcReader
            }
            val reader = DynamicCalcReader(query)
            ++_readerCount
            return reader
        }
    }

    override fun createReader(): IQueryReader {
        return DynamicCalcQueryReader(query, createDynamicCalcReader())
    }

    /**
     * Does not close readers; each reader closes its own inner query reader.
     */
    override fun close() {
        _realQuerySession.close()
        _computingWorkspace.close()
    }

    /**
     * Inner class, so every instance shares the session's merge task, counters and lock.
     */
    private inner class DynamicCalcReader(query: Query) : IDynamicCalcReader, Closeable {
        private val _computingResourceContainer =
            _computingWorkspace.createComputingResource()
        private val _queryReader: IQueryReader

        /**
         * 0 while stored rows are streamed, 1 while the merged result is streamed, 2 once
         * finished; next returns false forever in state 2.
         */
        private var _state: Int = 0
        private var _currentItr: IDynamicCalcReader

        override val currentDimensionKey: IDimensionKeys
            get() = _currentItr.currentDimensionKey

        override val currentValue: Any?
            get() = _currentItr.currentValue

        init {
            val resourceList = mutableListOf<AutoCloseable>()
            val resources = ManagedResourceList(resourceList)
            try {
                val cube = cubeWorkspace.metadata
                _queryReader = resources.put(_realQuerySession.createReader())
                val rowKeyFields =
                    _queryReader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray()
                // Reused across batches; each entry's key array is overwritten in place rather
                // than reallocated.
                val rowsCache = Array<MutableKeyValueEntry<SimpleRowKey, Any?>>(512) {
                    MutableKeyValueEntry(SimpleRowKey(cube), null)
                }

                RowKeyReader.initCache(_oneMemberDimensions, rowsCache)
                val reader = RowKeyReader(cube, rowKeyFields, _oneMemberDimensions)
                require(query.measures.count >= 1)
                val mainMeasure = query.measures[0]
                val measureField = _queryReader.selectFields[mainMeasure.name] as IMeasureSelectField
                // Fills up to size entries per batch and returns how many were filled. For
                // example, 700 remaining rows yield batches of 512 and 188.
                val rowsItr = BatchResourceIterator(_queryReader, rowsCache) { source, array, size ->
                    var i = 0
                    while (i < size && source.next()) {
                        val item = array[i++]
                        reader.optimizedFill(item.key.array)
                        item.value = measureField.current
                    }
                    i
                }
                val seqBuilder = _mapper.createMapRowIteratorBuilder()
                // Each base row may expand into several targets, which are flattened into a single
                // stream.
                val targetItr =
                    FlatMapIterator(rowsItr) { seqBuilder.createIterator(it.current.key) }
                val tempCube = _computingResourceContainer.getTempCube(mainMeasure, expandedFilterUnit.equalityComparer)

                val strategy = AggAddOrUpdateStrategy2()
                val continueToken = CancellableToken.continueToken
                // Stored targets are passed through; computed targets are accumulated into the temp cube.
                val fixedRowItr = targetItr.filterSource { target ->
                    val currentRow = rowsItr.current
                    // The value is accumulated under the key held by rowsItr.current, the source
                    // row that produced this target.
                    val targetKey = currentRow.key
                    val value = currentRow.value
                    if (target.target.isStored) {
                        return@filterSource true
                    }
                    var newValue = value
                    // Default values are skipped. Otherwise a PLUS target adds the unary-plus
                    // value and a SUBTRACT target adds its negation, so rows of 5 via PLUS and 3
                    // via SUBTRACT leave 2 in the temp cube. Any other operator throws.
                    if (!DragonEngine.isDefaultValue(value)) {
                        when (target.target.operator) {
                            AggOperators.PLUS -> newValue = DragonEngine.plus(value)
                            AggOperators.SUBTRACT -> newValue = DragonEngine.negate(value)
                            else -> throw NotSupportedException("not support ${target.target.operator}")
                        }
                        tempCube.addOrUpdate(targetKey, newValue, strategy)
                    }
                    continueToken.canContinue()
                    false
                }
                _currentItr = StoredReader(fixedRowItr, rowsItr)
            } catch (ex: Exception) {
                for (res in resourceList) {
                    res.close()
                }
                throw ex
            }
        }

        override fun next(): Boolean {
            // In states 0 and 1, the current iterator is drained first; only when it is exhausted
            // does the state advance.
            if (_state < 2 && _currentItr.next()) {
                return true
            }
            when (_state) {
                0 -> {
                    // The temp cube must be submitted before signalling, so the last reader to
                    // signal sees every contribution when it reads _mergeTask.result.
                    _mergeTask.submit(_computingResourceContainer.tempCube)
                    ++_state
                    signalQueryReaderClosed()
                    _currentItr = waitMergeResult()
                    if (_currentItr.next()) {
                        return true
                    }
                    ++_state
                }
                1 -> ++_state
            }
            return false
        }

        /**
         * Signals only if stored rows were still being read. Otherwise signalQueryReaderClosed has
         * already run and a second signal would overcount _endReaderCount.
         */
        override fun close() {
            if (_state == 0) {
                signalQueryReaderClosed()
            }
        }

        private fun signalQueryReaderClosed() {
            _queryReader.close()
            _statesLock.withLock {
                ++_endReaderCount;
                // The reader that brings the counts level publishes the merged iterator, then
                // wakes every reader waiting in waitMergeResult.
                if (_readerCount == _endReaderCount) {
                    _mergeResult = _mergeTask.result?.iterator()
                    _finished.signalAll()
                }
            }
        }

        private fun waitMergeResult(): IDynamicCalcReader {
            // Inside a select worker context, a reader returns EmptyDynamicCalcReader instead of
            // waiting whenever more than one reader was created.
            if (OlapContext.tryGetContext(IContinueToken::class.java) is SelectWorkerStater) {
                if (_readerCount > 1) {
                    return EmptyDynamicCalcReader
                }
            }

            val continueToken = CancellableToken.continueToken
            _statesLock.lockInterruptibly()
            try {
                // Polls every 10 ms so that cancellation through continueToken is noticed even if
                // no signal arrives.
                while (_readerCount != _endReaderCount && continueToken.canContinue()) {
                    _finished.await(10, TimeUnit.MILLISECONDS)
                }
            } finally {
                _statesLock.unlock()
            }

            val mergeResult = _mergeResult
            // A null result, whether from cancellation or from the merge task producing nothing,
            // yields EmptyDynamicCalcReader.
            return if (mergeResult == null) {
                EmptyDynamicCalcReader
            } else {
                BatchLockedMapReader(cubeWorkspace.metadata, mergeResult)
            }
        }
    }

    private class AggAddOrUpdateStrategy2 : IAddOrUpdateStrategy<Any?> {
        override val supportModifiedValue: Boolean
            get() = true

        /**
         * Accumulates through DragonEngine.add, so repeated writes to one key sum rather than
         * replace; for example, 2 then 3 leaves 5.
         */
        override fun modifiedValue(current: Any?, newValue: Any?, rowIndex: Long): Any? {
            return DragonEngine.add(current, newValue)
        }
    }
}
