/*
 * The constructor queries the target members of each axis under the caller's filter, selecting all
 * dimensions plus the row-index field. It keeps the stored filter produced by the shield-rule scan
 * of that query. Each run reads the query row by row and builds a full key for each row. Every key
 * the stored filter does not match goes to the shared aggregation list as an AggResult with its
 * row index. The session is shared by all runs and closed in closeCore.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.AggResult

/**
 * Puts every target cell of the aggregation that exists in the main cube, with its row index and no value, on
 * the shared aggregation list, so a target whose sources are gone is cleared.
 */
class ExistTargetMultiDimensionComputingTaskV2(
    private val computingWorkspace: ComputingWorkspace,
    cubeWorkspace: CubeWorkspace,
    filter: DimensionFilterCollection,
    private val unit: MultiDimensionAggComputingUnit
) : ComputingTask() {
    private val cube = cubeWorkspace.metadata
    private val _querySession: IQuerySession
    private val _storedFilter: StoredFilter

    init {
        val builder = QueryBuilder(cube)
        unit.targets.forEach { (dim, members) -> builder.addFilter(dim, members.toTypedArray()) }
        builder.addFilter(filter)
        unit.exFilters?.also(builder::addFilter)
        builder.query.dimensions.addAll(cube.dimensions)
        // The row index is needed so that each written entry can point back to its row in the main
        // cube.
        builder.query.includeRowIndexField = true
        val ruleBuilder = AggShieldRuleFilterBuilder(cube)
        // The scan must see the finished filter, so it runs after all addFilter calls.
        ruleBuilder.scanForMultiDimensionAgg(unit, builder.query.filter)
        _storedFilter = ruleBuilder.storedFilter
        _querySession = cubeWorkspace.createQuerySession(builder.query, true)
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val queryReader = _querySession.createReader()
        queryReader.use {
            val reader = RowKeyReader(cube, queryReader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray())
            val rowIndexField = queryReader.selectFields["__rowIndex__"] as IRowIndexSelectField
            // Each run clones the stored filter, so runs on different threads never use the same
            // instance.
            val storedFilter = _storedFilter.clone()
            // Each run gets its own writer onto the shared list. Its entries are flushed after the
            // loop, including when cancellation ends the loop early.
            val writer = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()
            val continueToken = CancellableToken.continueToken
            while (queryReader.next() && continueToken.canContinue()) {
                // A new key is allocated per row because each AggResult holds on to the key it is
                // given.
                val key = SimpleRowKey(cube)
                reader.fill(key.array)
                // Keys that the stored filter matches are not written at all.
                if (!storedFilter.match(key)) {
                    writer.add(AggResult(null, key, rowIndexField.current))
                }
            }
            writer.flush()
        }
    }

    override fun closeCore() {
        _querySession.close()
    }

    override fun getName(): String = super.getName() + '[' + unit + ']'
}
