/*
 * The constructor builds one query and opens a query session on it. The query covers the source
 * members of every axis, the caller's filter and any extra unit filters, and it selects all
 * dimensions plus the main measure. The constructor also derives a mapper from the unit and the
 * shield-rule masker; the mapper yields target operators for each source key. Every run of
 * executeJobCore receives a ComputingResourceContainer and writes ComputingResult objects into
 * that container's temp cube. The session is opened once and is closed only by closeCore.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import java.io.Closeable

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.Res

/**
 * Reads the source cells of a multi-dimension aggregation and adds each signed value into every target cell it
 * maps to, in the thread's temporary cube.
 */
open class AggMultiDimensionComputingTask(
    cubeWorkspace: CubeWorkspace,
    filter: DimensionFilterCollection,
    protected val unit: MultiDimensionAggComputingUnit,
    private val mainMeasure: Measure
) : ComputingTask() {
    protected val cube: Cube = cubeWorkspace.metadata
    protected val mapper: MultiDimensionAggMapper
    /**
     * Rows whose key fails the cube's valid-data rules are skipped inside the target loop.
     */
    protected val validFilter: IDimensionKeysFilter = cube.validDataRules.validFilter
    private val _querySession: IQuerySession

    init {
        val builder = QueryBuilder(cube)
        // Each axis dimension is narrowed to its source members, so only cells that can feed some
        // target are read.
        unit.sources.forEach { (dim, members) -> builder.addFilter(dim, members.toTypedArray()) }
        builder.addFilter(filter)
        // This is added only when the unit carries extra restrictions.
        unit.exFilters?.also(builder::addFilter)
        val query = builder.query
        // All dimensions are selected so that each row yields a complete key for RowKeyReader to
        // fill.
        query.dimensions.addAll(cube.dimensions)
        query.measures.add(mainMeasure)
        val ruleBuilder = AggShieldRuleFilterBuilder(cube)
        // The scan reads the final query filter, so it must come after every addFilter call above.
        ruleBuilder.scanForMultiDimensionAgg(unit, query.filter)
        mapper = MultiDimensionAggMapper(unit, ruleBuilder.aggShieldRuleMasker)
        _querySession = cubeWorkspace.createQuerySession(query, true)
    }

    /**
     * A new reader of the source cells (each call reads its share) and the rows it yields.
     */
    protected fun createSource(): Pair<Closeable, IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>> {
        val queryReader = _querySession.createReader()
        // RowKeyReader gets only the dimension fields, in select order, and copies them into a key
        // array.
        val reader = RowKeyReader(cube, queryReader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray())
        val measureField = queryReader.selectFields[mainMeasure.name] as IMeasureSelectField
        val empty = KeyValueEntry<SimpleRowKey, Any?>(SimpleRowKey(cube), null)
        // BatchResourceIterator receives a buffer of 64 slots pre-filled with one placeholder
        // entry. The lambda allocates a fresh SimpleRowKey per row, so buffered entries never
        // share a key array.
        val rows = BatchResourceIterator(queryReader, Array(64) { empty }) {
            val key = SimpleRowKey(cube)
            reader.fill(key.array)
            KeyValueEntry(key, measureField.current)
        }
        return Pair(queryReader, rows)
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            // This is the temp cube of this run's resource container, created on first use and
            // reused afterwards.
            val tempCube = res.getTempCube(mainMeasure)
            val (sourceReader, source) = createSource()
            // use closes the query reader even when the loop throws.
            sourceReader.use {
                val builder = mapper.createMapRowIteratorBuilder()
                // The token is polled once per source row, so cancellation or a recorded worker
                // failure stops the loop early.
                val continueToken = CancellableToken.continueToken
                // A single result object is reused for every write, and only its measureValue
                // changes between writes.
                val result = ComputingResult(null)
                var count = 0L
                while (source.next() && continueToken.canContinue()) {
                    val item = source.current
                    val value = item.value
                    // Default values (empty or zero, as DragonEngine decides) are skipped, so they
                    // produce no writes.
                    if (DragonEngine.isDefaultValue(value)) continue
                    val targetItr = builder.createIterator(item.key)
                    while (targetItr.next()) {
                        // count includes every target pairing, including those the valid filter
                        // then drops. The total is added to factorCount once per run.
                        count++
                        if (!validFilter.match(item.key)) continue
                        // PLUS passes the value through and SUBTRACT negates it; for example, a
                        // source value of 5 under SUBTRACT contributes -5. Any other operator
                        // fails the run.
                        result.measureValue = when (targetItr.operator) {
                            AggOperators.PLUS -> DragonEngine.plus(value)
                            AggOperators.SUBTRACT -> DragonEngine.negate(value)
                            else -> throw NotSupportedException("not support " + targetItr.operator)
                        }
                        tempCube.addOrUpdate(item.key, result)
                    }
                }
                ctx.factorCount.addAndGet(count)
            }
        } catch (ex: Exception) {
            // Every failure is rewrapped with the unit's text and the original message, so the
            // error names the aggregation that failed.
            throw Res.getRuntimeException(Res.computingTaskException_1, ex, unit, ex.message)
        }
    }

    override fun closeCore() {
        _querySession.close()
    }

    /**
     * For example, the name becomes the base name followed by "[cube[axes]]" taken from the unit's
     * toString.
     */
    override fun getName(): String = super.getName() + '[' + unit + ']'
}
