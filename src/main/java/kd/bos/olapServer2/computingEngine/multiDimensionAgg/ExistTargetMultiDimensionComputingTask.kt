/*
 * Runs one multi-dimension aggregation unit over target points that already exist in the main
 * cube, copying each into a temporary cube for the main measure. The constructor builds a query
 * filtered by the unit's targets, the given filter and any extra filters. It derives a stored
 * filter from shield rules scanned against that query and opens a query session. executeJobCore
 * reads the query in batches of row keys with their main-cube row index and passes each key the
 * stored filter does not match to the temporary cube. closeCore closes the session.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.MutableKeyIndexEntry
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 目标点已经存在的多维聚合计算任务。
 */
class ExistTargetMultiDimensionComputingTask(cubeWorkspace: CubeWorkspace,
                                             private val filter:DimensionFilterCollection,
                                             private val unit:MultiDimensionAggComputingUnit,
                                             private val mainMeasure: Measure) : ComputingTask() {
    private val cube = cubeWorkspace.metadata
    private val _querySession: IQuerySession
    private val _storedFilter: StoredFilter

    init {
        //初始主目标查询
        val query = createQuery()
        val builder = AggShieldRuleFilterBuilder(cube)
        // The stored filter is taken from the builder only after this scan; it later marks keys
        // left out of the temp cube.
        builder.scanForMultiDimensionAgg(unit,query.filter)
        _storedFilter = builder.storedFilter
        _querySession = cubeWorkspace.createQuerySession(query,true)
    }

    private fun createQuery():Query{
        val builder = QueryBuilder(cube)
        unit.targets.forEach{ (dim,mList) ->
            builder.addFilter(dim,mList.toTypedArray())
        }
        builder.addFilter(filter)
        unit.exFilters?.also(builder::addFilter)
        // Selecting every cube dimension gives each row a full key, and the row index field adds
        // the row's position in the main cube.
        builder.query.dimensions.addAll(cube.dimensions)
        builder.query.includeRowIndexField = true
        return builder.query
    }

    private fun createSource():Pair<IQueryReader, IReferenceIterator<MutableKeyIndexEntry<SimpleRowKey>>> {
        //初始化查询
        val queryReader = _querySession.createReader()
        //主目标键数据读取。
        val reader = RowKeyReader(cube,
            queryReader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray())
        //构造源迭代器
        val rowIndexField = queryReader.selectFields["__rowIndex__"] as IRowIndexSelectField
        // 64 reused entries form one batch; each refill overwrites them, so an entry is valid only
        // until the next batch.
        val entrys = Array(64) { MutableKeyIndexEntry(SimpleRowKey(cube),-1L) }
        val batchIterator: IReferenceIterator<MutableKeyIndexEntry<SimpleRowKey>> =
                BatchResourceIterator(queryReader,entrys)
                {source,buffer,max ->
                    var count=0
                    // count < max is checked first, so a full batch does not call source.next() and skip
                    // a row.
                    while (count < max && source.next()){
                        val ele=buffer[count]
                        reader.fill(ele.key.array)
                        ele.value = rowIndexField.current
                        count++
                    }
                    // Returns how many entries were filled; it can be fewer than max when the reader
                    // runs out.
                    count
                }
        return Pair(queryReader,batchIterator)
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val (queryReader,source) = createSource()
        //获得过滤条件
        val storedFilter = _storedFilter.clone()
        queryReader.use {
            //目标数据集缓存
            val tempCube = res.getTempCube(mainMeasure)
            //计算工作集
            val computingResult = ComputingResult(null)
            //初始化取消令牌
            var continueToken = CancellableToken.continueToken
            //执行取数
            while (source.next() && continueToken.canContinue()){
                val currentRow = source.current
                val key = currentRow.key
                // Keys matched by the stored filter are skipped; for the rest, an entry whose
                // value is 42 sets targetKeyIndexAtMainCube to 42 before the add or update.
                if(!storedFilter.match(key)){
                    computingResult.targetKeyIndexAtMainCube  = currentRow.value
                    //尝试从主目标查找数据，并添加至temp中。
                    tempCube.addOrUpdate(key,computingResult)
                }
            }
        }

    }

    override fun closeCore() {
        _querySession.close()
    }

    override fun getName(): String {
        return super.getName()+'['+unit+']'
    }

}
