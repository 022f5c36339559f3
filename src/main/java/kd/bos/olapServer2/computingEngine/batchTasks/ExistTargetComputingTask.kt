/*
 * Finds the stored rows that match the targets of a set of calculation units and records each one,
 * with its unit, in the shared target list. The constructor builds one filter per unit, from the
 * members the unit's target fixes. It ORs these filters together and ANDs the result with the
 * computing level filter. It then opens a query session over all dimensions plus the row index.
 * createSource wraps that session's reader in an iterator of key and row index entries.
 * executeJobCore drains that iterator, skips rows the optional stored filter rejects, and writes a
 * CalcUnitFactor for each remaining row.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.KeyIndexEntry
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.CalcUnitFactor

/**
 * isSandboxEnv decides whether units computed in Full mode also add their targets to the query.
 */
class ExistTargetComputingTask(
    private val computingWorkspace: ComputingWorkspace,
    units: UnitDependencyMapperContainer.UnitContainer,
    isSandboxEnv : Boolean) : ComputingTask() {

    private val _query : Query
    private val _querySession : IQuerySession?
    private val _map = units.createMapper()
    /**
     * Null when dynamic calculation is off; otherwise it is built from the units and the computing
     * level filter, and each executeJobCore run works on its own clone.
     */
    private val _storedFilter = if (!dynamicCalcEnabled) null
    else AggShieldRuleFilterBuilder(computingWorkspace.cube, false)
        .also { it.scanForLambda(units, computingWorkspace.computingLevel.filter) }
        .storedFilter

    init {
        val cube = computingWorkspace.cubeWorkspace.metadata
        val dims = cube.dimensions

        val orFilter = ArrayList<Filter>()
        for (unit in units) {
            val andFilter = ArrayList<Filter>()
            val target = unit.target
            if(!isSandboxEnv &&  unit.computeMode == ComputeMode.Full) //如果是普通环境，不需要再将再次满汇总聚集到查询中
                continue

            // Only dimensions whose target entry is above -1 are constrained; with three
            // dimensions, target [-1, 4, -1] gives the single filter dims[1] In member 4, while
            // [2, 4, -1] gives an AndFilter of two.
            for (i in 0 until target.count){
                val dim = dims[i]
                if (target[i] > -1)
                    andFilter.add(dim.In(dims[i].members[target[i]]))
            }

            // A target whose entries are all -1 adds no condition and raises "no target".
            val filter = when(andFilter.size) {
                0 -> throw RuntimeException("no target")
                1 -> andFilter[0]
                else -> AndFilter().also {
                    andFilter.forEach(it::add)
                }
            }
            orFilter.add(filter)
        }


        // When every unit was skipped, the task closes itself; the session creation at the end
        // checks isClosed.
        if(orFilter.isEmpty()) close()

        // When every target filters on the same dimension, merge them into one member filter
        val samePropertyDim = orFilter
            .takeIf { it.size > 0 }?.get(0)?.let {
                (it as? DimensionFilter)?.dimension
            }
            ?.takeIf { dim ->
               orFilter.all { it is DimensionFilter && it.dimension === dim }
            }

        // For example, two units targeting members a and b of one dimension become one filter on
        // {a, b} instead of an OrFilter of two filters.
        val factorFilter = if(samePropertyDim != null){
            val df = DimensionFilter(samePropertyDim)
            orFilter.forEach { f -> df.members.addAll((f as DimensionFilter).members) }
            df
        }
        else OrFilter().also { f ->
            orFilter.forEach(f::add)
        }

        val queryBuilder = QueryBuilder(cube)
        val query = queryBuilder.query
        // If a computing level filter exists, it is ANDed with the unit filter, so a row is read
        // only when it lies inside the level and matches some target.
        queryBuilder.addFilter(computingWorkspace.computingLevel.filter)
        query.filter = query.filter
            ?.let { cmdFilter ->
                AndFilter().also {
                    it.add(cmdFilter)
                    it.add(factorFilter)
                }
            }
            ?: factorFilter
        // Selecting every dimension lets createSource rebuild a full row key, and the row index
        // field gives each row's position in the main cube.
        cube.dimensions.forEach(query.dimensions::add)
        query.includeRowIndexField = true
        _query = query

        _querySession = if(isClosed) null
        else computingWorkspace.cubeWorkspace.createQuerySession(_query, true)
    }


    /**
     * Requires the query session, so it must not run after the task closed itself. It returns the
     * reader, which the caller closes, together with an iterator that pairs each row's key with
     * its row index. BatchResourceIterator receives 512 placeholder entries with index -1 and a
     * lambda that builds one entry from the reader's current row.
     */
    private fun createSource(): Pair<IQueryReader, IReferenceIterator<KeyIndexEntry<SimpleRowKey>>> {
        val rd = _querySession!!.createReader()
        val reader = RowKeyReader(computingWorkspace.cube,
            rd.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray()
        )
        val length = computingWorkspace.cube.dimensions.count
        val rowIndexField = rd.selectFields["__rowIndex__"] as IRowIndexSelectField

        val it : IReferenceIterator<KeyIndexEntry<SimpleRowKey>>  =
            BatchResourceIterator(rd, Array(512){ KeyIndexEntry(SimpleRowKey(computingWorkspace.cube), -1L) }) {
            val array = IntArray(length)
            reader.fill(array)
            val rowIndex = rowIndexField.current
            KeyIndexEntry(SimpleRowKey(computingWorkspace.cube, array), rowIndex)
        }
        return rd to it
    }

    /**
     * The loop ends when the source runs out or the cancellation token stops it. Rows rejected by
     * the stored filter are dropped, and the writer is flushed after the loop, including after a
     * cancel.
     */
    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val (rd, source) = createSource()
        val storedFilter = _storedFilter?.clone()
        rd.use {
            val tempInputRowList = computingWorkspace.sharedResourceContainer.targetList.createWriter()


            val cancellationToken = CancellableToken.continueToken
            while (source.next() && cancellationToken.canContinue()){
                val (targetKey, targetKeyIndexAtMainCube) = source.current
                if(storedFilter != null && !storedFilter.match(targetKey)) continue

                val unit = _map.findUnitByTarget(targetKey)
                tempInputRowList.add(
                    CalcUnitFactor(targetKey, unit.unitSequence, targetKeyIndexAtMainCube, -1, null)
                )
            }

            tempInputRowList.flush()

        }
    }

    /**
     * The session is null when the task closed itself during construction.
     */
    override fun closeCore() {
        _querySession?.close()
    }
}
