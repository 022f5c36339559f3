/*
 * Gathers the values that the main cube's computing units read as operands from one linked cube,
 * and turns them into rows keyed by main-cube target. Construction checks every unit's factors for
 * this cube and builds one OR query with an AND branch for each distinct factor. It then opens a
 * query session, unless there were no factors, in which case the task closes itself. In normal
 * mode, executeJobCore streams the query through TargetIterator, which expands each linked row
 * into main-cube target keys for each dependent unit, and writes the rows that pass the valid-data
 * and stored filters to the shared target list. In hash-join mode, the filtered rows go into the
 * shared join cube instead, and nothing reaches the target list.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.FactorUnit
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IOtherCubeFactorCollection
import kd.bos.olapServer2.computingEngine.JoinMode
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.OverrideOtherCubeData
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.TargetKeyIterator
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.query.models.inNames
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.CalcUnitFactor
import kd.bos.olapServer2.storages.tempStorages.MemorySubCubeCollection
import kd.bos.olapServer2.tools.Res

/**
 * 收集其它立方操作数的结果至单元
 */
@Suppress("NAME_SHADOWING")
internal class CollectOtherFactorTask(private val computingWorkspace: ComputingWorkspace,
                                      private val cubeId: Int,
                                      private val units: UnitDependencyMapperContainer.UnitContainer) : ComputingTask() {
    /**
     * Maps main-cube dimension positions to the positions of the same-named dimensions in the
     * linked cube, and carries the join mode chosen while checking factors. Only dimensions
     * registered through addRefTargetDim or addFilterDim get a mapping.
     */
    private class CubeRelation(val cube: Cube, val maincube: Cube) {
        /**
         * 目标立方r1…r2 中参与表达式运算的维度，如果不在refTarget，则需要从其它单元的目标上获取（其它单元目标在关联模型和主模型内一致）
         * 该表达式的其中一个操作数
         * eg. 表达式
         * [主立方](r1 = r2) × [关联立方] <SZ = PT | 币种ID = RMB> - [关联立方] <SZ = ZT | 币种ID = USD>
         * 定义目标为：account = 科目明细表 AND ORGUNIT = 管理会计主体
         * 则目标立方r1…r2 中无参与表达式计算的维度
         * ===================同样的表达式=================
         * [主立方](account = 科目明细表, ORGUNIT = 管理会计主体) × [关联立方] <r1 = SZ, r2 = 币种ID>
         * 则目标立方r1…r2 中；
         * r1 = account,
         * r2 = ORGUNIT
         */
        private val refTargetDims = HashSet<String>()
        /**
         * Indexed by main-cube dimension position, and -1 means no mapped linked dimension. For
         * example, with main dimensions [account, ORGUNIT] and a linked cube that has account at
         * position 2, registering account stores 2 at index 0.
         */
        private val targetDimMap: IntArray = IntArray(maincube.dimensions.count()) { -1 }
        /**
         * Starts as Normal, and checkUnitFactors may switch it to HashJoin. The constructor reads
         * it only after that call.
         */
        public var joinMode: JoinMode = JoinMode.Normal
        /**
         * Used for dimensions taken from the main cube's row. Besides the mapping, it records the
         * name in refTargetDims.
         */
        fun addRefTargetDim(dimName: String) {
            refTargetDims.add(dimName)
            mapToTarget(dimName)
        }

        /**
         * Used for dimensions restricted by the computing level filter. They get a mapping but are
         * not recorded as row-inherited.
         */
        fun addFilterDim(dimName: String) {
            mapToTarget(dimName)
        }

        /**
         * 返回主立方维度在此关联立方中对应维度的位置，未对应时为 -1。
         */
        fun getMappedDimPosition(dimName: String): Int {
            val pos = maincube.dimensions[dimName].position
            return targetDimMap[pos]
        }

        /**
         * Both lookups are by name, so the dimension must exist in both cubes.
         */
        private fun mapToTarget(dimName: String) {
            val mainIdx = maincube.dimensions[dimName].position
            val idx = cube.dimensions[dimName].position
            targetDimMap[mainIdx] = idx
        }
    }

    private val linkedCubeWorkspace: CubeWorkspace
    private val linkedCube: Cube

    private val cubeRelation: CubeRelation
    private var isSimpleFilter: Boolean = false

    private val _query: Query
    private val _querySession: IQuerySession?
    private val _validFilter: IDimensionKeysFilter
    private val _storedFilter: StoredFilter?

    init {
        // The linked cube is looked up by cubeId, and all later linked metadata comes from this
        // workspace.
        linkedCubeWorkspace = computingWorkspace.linkedCubes.getCubeWorkspace(cubeId)
        linkedCube = linkedCubeWorkspace.metadata

        val mainCube = computingWorkspace.cube
        cubeRelation = CubeRelation(linkedCube, mainCube)

        // Must run before the joinMode check below, because it may switch cubeRelation to
        // HashJoin. It also throws when a factor leaves a dimension unresolved. The result holds
        // each distinct factor data once, in first-seen order.
        val unitFactors = checkUnitFactors(units)
        val linkedDimensions = linkedCube.dimensions

        val orFilter = OrFilter()

        // With no factors, the task closes itself, the OR filter stays empty and no query session
        // is opened below.
        if (unitFactors.isEmpty()) {
            close()
        } else {
            // Only hash-join mode passes member positions to the shared join cubes. In normal mode
            // mergedCubes is null, so every merge call below is skipped.
            val mergedCubes: MemorySubCubeCollection? = if (cubeRelation.joinMode == JoinMode.HashJoin) {
                computingWorkspace.sharedResourceContainer.joinCubes
            } else {
                null
            }
            val dimSize = linkedDimensions.count
            // 生成筛选条件。
            for (unitFactor in unitFactors) {
                val andFilter = AndFilter()
                // Factor data is indexed by linked-cube dimension position, so entry i describes
                // linkedDimensions[i].
                for (i in 0 until unitFactor.count) {
                    val dim = linkedDimensions[i]
                    val dimName = dim.name
                    val targetIdx = unitFactor[i]
                    // A value of -1 means the factor leaves this dimension open. Any larger value
                    // is a member position in the linked dimension.
                    if (targetIdx > -1) {
                        // 参与计算的维度
                        mergedCubes?.merge(cubeId, dimSize, i, intArrayOf(targetIdx))
                        andFilter.add(dim.In(dim.members[targetIdx]))
                    } else {
                        // An open dimension is resolved in this order: the computing level filter
                        // first, then the main cube's full member list, and otherwise construction
                        // fails.
                        val filter = computingWorkspace.computingLevel.filter.getByName(dimName)
                        if (filter != null) {
                            // 在任务压缩中有过滤的维度
                            mergedCubes?.merge(cubeId, dimSize, i, filter.members.map { dim.members[it.name].position }.toIntArray())
                            andFilter.add(dim.inNames(*filter.toTypedArray().map { it.name }.toTypedArray()))
                            cubeRelation.addFilterDim(dimName)
                        } else if (mainCube.dimensions.contains(dimName)) {
                            // 在任务压缩中没有过滤且不参与计算的维度（即继承于行的维度）
                            val mainCubeMembers = mainCube.dimensions[dimName].members.map { it.name }.toTypedArray()
                            val otherCubeMembers = linkedCube.dimensions[dimName].members.map { it.name }.toTypedArray()
                            // Only members whose names exist in both cubes are passed to merge,
                            // because their positions are looked up in the linked dimension. For
                            // example, main members [A, B, C] and linked members [B, C, D] give B
                            // and C.
                            val publicMembers = intersection(mainCubeMembers, otherCubeMembers)
                            mergedCubes?.merge(cubeId, dimSize, i, publicMembers.map { linkedDimensions[i].members[it].position }.toIntArray())
                            // The query filter itself still lists every main-cube member name, not
                            // just the shared ones.
                            andFilter.add(dim.inNames(*mainCube.dimensions[dimName].members.map { it.name }.toTypedArray()))
                            cubeRelation.addRefTargetDim(dimName)
                        } else {
                            // 不继承于行且无过滤的维度，抛异常
                            throw Res.getRuntimeException(Res.collectOtherFactorTaskException_1, dim.name)
                        }
                    }
                }
                // Each distinct factor adds one AND branch, so a linked row is read if any factor
                // needs it.
                orFilter.add(andFilter)
            }
        }

        // The query reads all linked dimensions plus only the first measure. The readers below
        // rely on this layout and treat every field except the last as a dimension.
        val query = Query()
        query.filter = orFilter
        query.includeDynamicMemberWhenNullFilter = computingWorkspace.computingLevel.includeDynamicMemberWhenNullFilter
        linkedCube.dimensions.forEach { query.dimensions.add(it) }
        val measure = linkedCubeWorkspace.metadata.measures[0]
        query.measures.add(measure)
        _query = query

        // The stored filter exists only when dynamic calculation is enabled. It comes from
        // scanning these units under the level filter with the aggregation shield rule builder.
        _storedFilter = if (!dynamicCalcEnabled) {
            null
        } else {
            val filterBuilder = AggShieldRuleFilterBuilder(mainCube)
            filterBuilder.scanForLambda(units, computingWorkspace.computingLevel.filter)
            filterBuilder.storedFilter
        }

        _validFilter = mainCube.validDataRules.validFilter

        // A session is opened only when the task did not close itself above.
        _querySession = if (isClosed) {
            null
        } else {
            DynamicCalcQuerySessionBuilder.createQuerySession(linkedCubeWorkspace, computingWorkspace.resourcePool, _query, true, isSimpleFilter)
        }
    }

    /**
     * Returns the elements of array2 that are also in array1, without duplicates. The result order
     * comes from a HashSet and does not follow either input.
     */
    private inline fun <reified T> intersection(array1: Array<T>, array2: Array<T>): Array<T> {
        // If either side is empty, an empty array is returned at once.
        if (array1.isEmpty() || array2.isEmpty()) return ArrayList<T>().toTypedArray()
        val tempSet =HashSet<T>(array1.size)
        array1.forEach { _e ->tempSet.add(_e) }
        val resultSet =HashSet<T>()

        array2.forEach { _e ->
            if (tempSet.contains(_e))
            {
                resultSet.add(_e)
            }
        }

        return resultSet.toTypedArray()
    }

    /**
     * Drains the source and writes one CalcUnitFactor for each target key that passes the filters.
     * Cancellation stops the loop between rows, and the writer is flushed once the loop ends,
     * including after a cancellation stop.
     */
    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val (queryReader, source) = createSource()
        // Combines the valid-data filter with a fresh clone of the stored filter for this run.
        val validFilter = _validFilter and _storedFilter?.clone()

        queryReader.use {
            // 将结果保存到临时表中
            val targetListWriter = computingWorkspace.sharedResourceContainer.targetList.createWriter()

            val ct = CancellableToken.continueToken
            while (source.next() && ct.canContinue()) {
                val factor = source.factorUnit.factor
                // Target factors are rejected here, and the first one fails the task, reporting
                // its target key.
                if (factor.isTarget) {
                    throw Res.getRuntimeException(Res.collectFactorTask_1, source.targetKey)
                }

                val targetKey = source.targetKey
                if (validFilter.match(targetKey)) {

                    // 添加到共享的单元表中
                    val row =
                            CalcUnitFactor(source.targetKey, source.factorUnit.unitSequence, source.targetKeyIndexAtMainCube, source.factorUnit.factor.id, source.value)
                    // Each row carries the target key, the unit sequence, the main-cube index that
                    // TargetIterator fixes at -2, the factor id and the linked value.
                    targetListWriter.add(row)
                }
            }
            targetListWriter.flush()
        }
    }

    /**
     * The join mode decided in checkUnitFactors picks the source. Both variants return the reader
     * so that executeJobCore can close it through use.
     */
    private fun createSource(): Pair<IQueryReader, IKeyUnitPairIterator> {
        return if (cubeRelation.joinMode == JoinMode.HashJoin) {
            createSourceJoined()
        } else {
            createSourceNormal()
        }
    }

    /**
     * Join模式：将通过有效性过滤的记录写入到共享立方中。
     * @return 空的数据源
     */
    private fun createSourceJoined(): Pair<IQueryReader, IKeyUnitPairIterator> {
        // The whole result is read here, before executeJobCore's loop runs. Each row key that
        // passes the valid-data and stored filters is stored with its measure value in this cube's
        // shared join cube.
        val queryReader = _querySession!!.createReader()
        val dimensions = with(queryReader.selectFields) {
            Array(count - 1) { this[it] as IDimensionSelectField }
        }
        val reader = RowKeyReader(linkedCube, dimensions)
        val measureName = linkedCube.measures[0].name
        val measureField = queryReader.selectFields[measureName] as IMeasureSelectField
        val validFilter = _validFilter and _storedFilter?.clone()
        val joinCube = computingWorkspace.sharedResourceContainer.joinCubes[cubeId].createWriter()
        while (queryReader.next()) {
            val item = SimpleRowKey(reader.getCube())
            reader.fill(item.array)
            if (validFilter.match(item)) {
                joinCube.set(item.array, measureField.current)
            }
        }
        // Rows are written into the shared join cube here instead of being returned. The caller
        // gets the read-out reader to close and an empty iterator, so executeJobCore adds nothing
        // to the target list in this mode.
        return Pair(queryReader, EmptyKeyUnitPairIterator())
    }

    /**
     * Stands in for a source with no rows. Because next is always false, executeJobCore never
     * reads any of the throwing properties.
     */
    private inner class EmptyKeyUnitPairIterator() : IKeyUnitPairIterator {
        override fun next(): Boolean {
            return false
        }

        override val factorUnit: FactorUnit
            get() = throw NotSupportedException()

        override val targetKey: IDimensionKeys
            get() = throw NotSupportedException()

        override val value: Any
            get() = throw NotSupportedException()

        override val targetKeyIndexAtMainCube: Long
            get() = throw NotSupportedException()

        override val writeNullToCube: Boolean
            get() = throw NotSupportedException()
    }

    private fun createSourceNormal(): Pair<IQueryReader, IKeyUnitPairIterator> {
        val queryReader = _querySession!!.createReader()
        val dimensions = with(queryReader.selectFields) {
            Array(count - 1) { this[it] as IDimensionSelectField }
        }
        val reader = RowKeyReader(linkedCube, dimensions)
        val measureName = linkedCube.measures[0].name
        val measureField = queryReader.selectFields[measureName] as IMeasureSelectField
        // Rows are mapped lazily: each advance fills a new SimpleRowKey from the reader's current
        // position and pairs it with the current measure value.
        val rowsItr = ReferenceMapIterator2(queryReader) {
            val item = SimpleRowKey(reader.getCube())
            reader.fill(item.array)
            KeyValueEntry(item, measureField.current)
        }
        return Pair(queryReader, createSourceCore(rowsItr))
    }

    private fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, *>>): IKeyUnitPairIterator {
        return TargetIterator(computingWorkspace, cubeId, units, rowsItr, computingWorkspace.computingLevel.filter, cubeRelation)
    }

    /**
     * Expands each linked row into (factor unit, main-cube target key) pairs in two flattening
     * stages. First, a linked row becomes the computing units that depend on it; then each unit
     * becomes every target key built from per-dimension candidate members.
     */
    private class TargetIterator(
            computingWorkspace: ComputingWorkspace,
            cubeId: Int,
            units: UnitDependencyMapperContainer.UnitContainer,
            source: IReferenceIterator<KeyValueEntry<SimpleRowKey, *>>,
            private val filter: DimensionFilterCollection,
            private val cubeRelation: CubeRelation) : IKeyUnitPairIterator {
        /**
         * The cast only changes the value type to Any?, so that value can return it directly.
         */
        private val source = source as IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>
        /**
         * Read on each access, so it reflects the row the source currently stands on, which is the
         * row that produced the current unit.
         */
        private val baseRowKey: IDimensionKeys get() = source.current.key

        private val mainCube: Cube = computingWorkspace.cube
        private val cube = computingWorkspace.linkedCubes.getCube(cubeId)
        private val otherCubeMapper = units.createMapper()
        /**
         * Units come from the mapper for each linked row key, so a row that no unit depends on
         * yields no units and no targets.
         */
        private val _unitsItr = this.source.flat { otherCubeMapper.getDependencyComputingUnits(it.current.key) }
        private val _targetItr: IReferenceIterator<IDimensionKeys>

        private fun getMembersPositionArray(members: Iterable<Member>): IntArray {
            val ret = IntArray(members.count())
            var idx = 0
            members.forEach() {
                ret[idx] = it.position
                idx++
            }
            return ret
        }

        init {
            _targetItr = _unitsItr.flat {
                val currentFactorUnit = it.current
                val mainCubeDims = mainCube.dimensions
                val target = currentFactorUnit.unit.target
                // Builds one candidate array per main-cube dimension, and TargetKeyIterator forms
                // their Cartesian product. Example: target [5, -1, -1]. Dimension 1 maps to linked
                // position 1, which the factor leaves open, and the row holds member 7 there, so
                // the candidate is the main-cube position of that member's name. Dimension 2 is
                // unmapped but filtered to two members, so both positions are candidates. The
                // result is 1 × 1 × 2 = 2 keys.
                val candidateMembers = Array(mainCubeDims.count) { i ->
                    val dim = mainCubeDims[i]
                    val dimName = dim.name
                    if (target[i] > -1) {
                        intArrayOf(target[i])// return target based on mainCube directly
                    } else {
                        // Gives -1 unless the dimension was registered while the constructor built
                        // the query filter.
                        val mappedDimIdx = cubeRelation.getMappedDimPosition(dimName)
                        // a dimension that this factor fixes is not taken from the row, though another factor of the cube maps it
                        if (mappedDimIdx >= 0 && currentFactorUnit.factor.data[mappedDimIdx] < 0) {
                            // 如果关联立方有对应当前维度的成员，则返回关联维度上该成员对应主模型对应维度的位置（返回的该维度值参与笛卡尔积）。
                            val memIdx = baseRowKey[mappedDimIdx]
                            // The row's member is translated to the main cube by name, not by
                            // position.
                            val mem = cube.dimensions[mappedDimIdx].members[memIdx]
                            val targetDim = mainCube.dimensions[dimName]
                            intArrayOf(targetDim.members[mem.name].position)
                        } else {
                            // 1. 该维度虽然没有参与共享计算，但有过滤条件。因此在笛卡尔积中应按该过滤条件（参考行）取值
                            val filterDim = filter.getByName(dimName)
                            if (filterDim != null) {
                                getMembersPositionArray(filterDim.members)
                            } else {
                                // 2. 非join维度也没有过滤条件.参考行（行维度）
                                getMembersPositionArray(mainCubeDims[i].members)
                            }
                        }
                    }
                }

                TargetKeyIterator(mainCube, candidateMembers)
            }
        }

        override val factorUnit: FactorUnit
            get() = _unitsItr.current
        override val targetKey: IDimensionKeys
            get() = _targetItr.current
        override val value: Any?
            get() = source.current.value
        /**
         * Constant -2 for every pair, and executeJobCore stores it unchanged in each row.
         */
        override val targetKeyIndexAtMainCube: Long
            get() = -2
        override val writeNullToCube: Boolean
            get() = false

        /**
         * Advancing the target iterator drives both inner stages, so factorUnit, targetKey and
         * value are meaningful only after next returns true.
         */
        override fun next() = _targetItr.next()
    }

    /**
     * Checks each factor of each unit that reads from this cube against the unit's target and the
     * level filter, and returns the distinct factor data. A linked dimension that the factor
     * leaves open must not be fixed by the target. It must also be either a main dimension the
     * target leaves open or a dimension filtered by the level; otherwise construction fails.
     */
    private fun checkUnitFactors(units: Iterable<IComputingUnit>): Array<OverrideData> {
        val result = LinkedHashSet<OverrideData>()
        for (unit in units) {
            val mainCube: Cube = computingWorkspace.cube
            val definedTargetOVDimNames = HashSet<String>()
            val undefinedTargetOVDimNames = HashSet<String>()

            // Target entries are indexed by main-cube dimension position, and a value of 0 or more
            // is a fixed member.
            for (i in 0 until unit.target.count) {
                val dimName = mainCube.dimensions[i].name
                if (unit.target[i] >= 0) {
                    definedTargetOVDimNames.add(dimName)
                }
                else{
                    undefinedTargetOVDimNames.add(dimName)
                }
            }
            val factors = unit.factors
            if (factors is IOtherCubeFactorCollection) {
                for (factor in factors.getOtherFactors(cubeId)) {
                    val undefinedOverrideDimNames = HashSet<String>()
                    /**
                     * 检查因子是否合法：
                     * 1. 检测关联模型因子的将会被重载的维度，是否在目标维度上有定义。
                     */
                    for (i in 0 until factor.data.count) {
                        val dimName = linkedCubeWorkspace.metadata.dimensions[i].name
                        // Any OverrideOtherCubeData factor that asks for HashJoin switches the
                        // whole task to HashJoin, and the task is never switched back.
                        if (factor.data is OverrideOtherCubeData && cubeRelation.joinMode == JoinMode.Normal && factor.data.joinMode == JoinMode.HashJoin) {
                            cubeRelation.joinMode = JoinMode.HashJoin
                        }
                        if (factor.data[i] == -1) {
                            // An open linked dimension whose name the target fixes is rejected
                            // immediately.
                            if(definedTargetOVDimNames.contains(dimName))
                            {
                                throw Res.getRuntimeException(Res.collectOtherFactorTaskException_2, unit, dimName, linkedCubeWorkspace.metadata.name)
                            }
                            undefinedOverrideDimNames.add(dimName)
                        }
                    }

                    // 此处是表达式中可利用cubeId为因子数据来源立方ID的因子信息
                    // 如果在目标维度中仍有未定义的维度，需要从表达式中定义取值（来自因子维度重载定义或filter）

                    // 自定义过滤行已在存储中设置了过滤条件
                    computingWorkspace.computingLevel.filter.dimensions.forEach {
                        // Dimensions covered by the level filter are resolved by that filter, so
                        // they leave the open set.
                        if (undefinedOverrideDimNames.contains(it.name))
                        {
                            undefinedOverrideDimNames.remove(it.name)
                        }
                    }

                    // 此处应检测出在走targetList中存在没有填充的目标立方值的（用来滤除）
                    undefinedTargetOVDimNames.forEach {
                        // Dimensions that the target leaves open are filled from the row, so they
                        // leave the set too. Whatever remains is neither a target dimension nor a
                        // filtered one.
                        undefinedOverrideDimNames.remove(it)
                    }

                    if(undefinedOverrideDimNames.isNotEmpty())
                    {
                        throw Res.getRuntimeException(Res.collectOtherFactorTaskException_3, unit, undefinedOverrideDimNames.joinToString(","))
                    }
                    // The LinkedHashSet keeps one entry per equal factor data, in first-seen
                    // order, so equal factors across units share one query branch.
                    result.add(factor.data)
                }
            }
        }

        return result.toTypedArray()
    }

    /**
     * Releases only the query session; a task that closed itself in the constructor has none.
     */
    override fun closeCore() {
        _querySession?.close()
    }

}
