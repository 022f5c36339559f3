/*
 * Gathers the distinct factors of a group of computing units, reads their stored values from the
 * cube in one query, and writes each surviving row to the shared target list as a CalcUnitFactor.
 * The constructor builds an OR of per-factor AND filters and opens a query session. If there are
 * no factors, the task closes itself and no session is opened. executeJobCore then reads rows in
 * batches and lets the subclass pair each row with a target key and unit. Pairs pass only if they
 * match the valid-data rules and, when dynamic calculation is on, a stored aggregation-shield
 * filter. closeCore releases the session.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.CalcUnitFactor

internal abstract class CollectFactorTask(protected val computingWorkspace: ComputingWorkspace, protected val units: UnitDependencyMapperContainer.UnitContainer, private val isSimpleFilter: Boolean)
    : ComputingTask() {
    private val _query: Query
    private val _querySession: IQuerySession?
    private val _storedFilter: StoredFilter?
    private val _validFilter: IDimensionKeysFilter
    init {
        with(computingWorkspace) {
            val factors = getFactors(units)        //traverse all units to collect factors up
            val dims = cube.dimensions
            val orFilter = OrFilter()
            // With no factors the OR filter stays empty, so the task closes here and the session
            // step below is skipped.
            if (factors.isEmpty()) {
                this@CollectFactorTask.close()
            }
            factors.forEach { factor ->
                val andFilter = AndFilter()
                // Factor slot i is matched to cube dimension i by position. For a factor [2, -1,
                // 5], dimension 0 is limited to member 2, dimension 2 to member 5, and dimension 1
                // to the computing level's filter members. If that level has no filter for
                // dimension 1, it is left unrestricted.
                repeat(factor.count) { i ->
                    val dim = dims[i]
                    val factorMemberIndex = factor[i]
                    if (factorMemberIndex > -1)
                        andFilter.add(dim.In(dim.members[factorMemberIndex]))
                    else {
                        val filter = computingLevel.filter[dim]
                        if (filter != null)
                            andFilter.add(dim.In(*filter.toTypedArray()))
                    }

                }
                orFilter.add(andFilter)
            }
            val q = Query()
            q.filter = orFilter
            q.includeDynamicMemberWhenNullFilter = computingLevel.includeDynamicMemberWhenNullFilter
            cube.dimensions.forEach { dim -> q.dimensions.add(dim) }
            q.measures.add(mainMeasure)
            _query = q
            // The stored filter exists only when dynamic calculation is enabled. It is built by
            // scanning the units against the computing level's filter.
            _storedFilter = if (!dynamicCalcEnabled) null else {
                val aggShieledFilterBuilder = AggShieldRuleFilterBuilder(cube)
                aggShieledFilterBuilder.scanForLambda(units, computingLevel.filter)
                aggShieledFilterBuilder.storedFilter
            }
            _validFilter = cube.validDataRules.validFilter
            _querySession = if (this@CollectFactorTask.isClosed)
                null
            else DynamicCalcQuerySessionBuilder.createQuerySession(cubeWorkspace,
                    resourcePool,
                    _query,
                    predicateMemberProvider = true,
                    isSimpleFilter = this@CollectFactorTask.isSimpleFilter)
        }
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        // The session is created in init and is null when the task was closed there.
        val queryReader = _querySession!!.createReader()
        val source = createSource(queryReader)
        val rs = createSourceFilter(source)
        // use closes the reader once the loop ends, including when an exception is thrown.
        queryReader.use {
            val targetListWriter = computingWorkspace.sharedResourceContainer.targetList.createWriter()
            val cancellationToken: IContinueToken = CancellableToken.continueToken
            // Reading stops when rows run out or cancellation is requested. The flush still runs
            // afterwards, so rows already added are written in both cases.
            while (rs.next() && cancellationToken.canContinue()) {
                // The filtering iterator advances the source, so after a successful next the
                // source's current key, unit and value are those of the accepted row.
                targetListWriter.add(CalcUnitFactor(source.targetKey, source.factorUnit.unitSequence, source.targetKeyIndexAtMainCube, source.factorUnit.factor.id, source.value))
            }
            targetListWriter.flush()
        }
    }

    private fun createSource(queryReader: IQueryReader): IKeyUnitPairIterator {
        val rowKeyFields = queryReader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray()
        val reader = RowKeyReader(computingWorkspace.cube, rowKeyFields)
        val measureField = queryReader.selectFields[computingWorkspace.mainMeasure.name] as IMeasureSelectField
        // every slot of the batch buffer starts with the same empty entry
        val nullKeyValue = KeyValueEntry<SimpleRowKey, Any?>(SimpleRowKey(reader.getCube()), null)
        // Rows are buffered 64 at a time. For each row the lambda pairs the row key read from the
        // dimension fields with the main measure's current value.
        val rowsItr = BatchResourceIterator(queryReader, Array(64) { nullKeyValue }) {
            KeyValueEntry(reader.read(), measureField.current)
        }
        return createSourceCore(rowsItr)
    }

    protected abstract fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>): IKeyUnitPairIterator

    private fun createSourceFilter(source: IKeyUnitPairIterator): IIterator {
        // Combines the cube's valid-data filter with a copy made by clone() of the stored filter,
        // when one exists.
        val validFilter = _validFilter and _storedFilter?.clone()
        return source.filterSource { validFilter.match(source.targetKey) }
    }

    private fun getFactors(units: Iterable<IComputingUnit>): Array<OverrideData> {
        // A LinkedHashSet keeps one entry per equal OverrideData, in first-seen order. A factor
        // shared by several units therefore yields a single AND branch.
        val result = LinkedHashSet<OverrideData>()
        units.forEach { unit ->
            unit.factors.forEach { factor ->
                result.add(factor.data)
            }
        }
        return result.toTypedArray()
    }

    override fun closeCore() {
        _querySession?.close()
    }
}
