/*
 * Registers computing units and builds indexes that answer two questions: which units depend on a
 * given row key, and which unit produces a given target key. mapping first validates a unit
 * against every earlier target and factor. It then gives the unit its sequence number and files it
 * into the simple container when the target and every factor each fix the same single dimension,
 * or into the complex container otherwise. For each factor set that points at another cube, it
 * also files the unit into that cube's container. Each container keeps its unit list and creates
 * Mapper objects that reuse one result list per instance.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.collections.SingleIterator
import kd.bos.olapServer2.collections.toReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.tools.Res

/**
 * 依赖图，快速获取依赖项：
 * 1，若dependency的上下文和target只有某一个确定的维度成员不一样，则dependency视为穿透维度的依赖项；
 * 2，快速获取某一行依赖的dependency；
 */
class UnitDependencyMapperContainer(private val filter: DimensionFilterCollection? = null) {
    /**
     * Accepted units in registration order; a unit's position here equals the unitSequence stored
     * in its FactorUnit entries.
     */
    private val units = arrayListOf<IComputingUnit>()
    private val _complexUnits = ComplexUnitContainer(filter)
    private val _simpleUnits = SimpleUnitContainer()

    /**
     * One container per other-cube id, created on first use in mapping.
     */
    private val _otherUnits = HashMap<Int, OtherCubeUnitContainer>()

    /**
     * Factor scopes of accepted units, each paired with its unit's sequence so error messages can
     * name that unit.
     */
    private val _factorFilter = mutableListOf<Pair<IDimensionFilterCollection,Int>>()
    /**
     * Effective targets, after the filter is applied, in the same order as units, so entry i
     * belongs to units[i].
     */
    private val _targetFilter = mutableListOf<IDimensionFilterCollection>()

    val complexUnits : UnitContainer get() = _complexUnits
    val simpleUnits : UnitContainer get() = _simpleUnits
    val otherUnits : Map<Int,UnitContainer> get() = _otherUnits

    fun mapping(unit: IComputingUnit) {
        checkUnit(unit)

        // Read before units.add at the end, so the sequence is this unit's 0-based index; the
        // third unit mapped gets 2.
        val unitSequence = units.size

        val dimensionIndex = isSimpleUnit(unit)
        if (dimensionIndex >= 0) {
            _simpleUnits.mapping(unit,unitSequence,dimensionIndex)
        } else {
            _complexUnits.mapping(unit,unitSequence)
        }

        (unit.factors as? IOtherCubeFactorCollection)?.let {
            // A unit can sit here and in the simple or complex container at once; each other
            // cube's factor set is indexed separately.
            for ((cubeId, otherFactors) in it.others) {
                val otherCubeUnitContainer = _otherUnits.getOrPut(cubeId) { OtherCubeUnitContainer() }
                otherCubeUnitContainer.mapping(unit,otherFactors,unitSequence)
            }
        }

        units.add(unit)
    }

    /**
     * Rejects scope overlaps. The new target may not intersect any earlier target or earlier
     * factor, and none of its factors may intersect an earlier target.
     */
    private fun checkUnit(unit: IComputingUnit) {
        val target = unit.target
        // A non-empty filter narrows the target to its intersection with the filter; a null or
        // empty filter leaves the target as is.
        val curRealTarget = if(filter != null) (if(!filter.isEmpty()) filter and target else target) else target
        _targetFilter.forEachIndexed { i, addedTarget ->
            if(!(addedTarget and curRealTarget).isEmptyScope) {
                throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_2,unit,units[i])
            }
        }
        _factorFilter.forEach { pair ->
            val addedFactor = pair.first
            if(!(addedFactor and curRealTarget).isEmptyScope) {
                throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_1,unit,units[pair.second],addedFactor)
            }
        }

        unit.factors.forEach { factor ->
            val data = factor.data
            if(!(curRealTarget and data).isEmptyScope) {//因子与目标重叠时，仅允许表达式单元且因子等于目标
                if(data != target) {
                    throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_4,unit,data)
                } else if(unit !is ExpressionComputingUnit) {
                    throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_5,unit)
                }
            }
            _targetFilter.forEachIndexed { i, addedTarget ->
                if(!(addedTarget and data).isEmptyScope) {
                    throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_1,units[i],unit,data)
                }
            }
            // units.size is this unit's coming sequence, since the unit has not been added yet.
            _factorFilter.add(data to units.size)
        }
        // Added only after the factor loop, so an expression unit whose factor equals its own
        // target does not collide with itself in the earlier-target check.
        _targetFilter.add(curRealTarget)
    }

    /**
     * Returns the one dimension the unit can be indexed by, or -1. Example: a target fixing only
     * dimension 2, with every factor fixing only dimension 2, gives 2. A factor that fixes
     * dimension 3 instead, or fixes two dimensions, gives -1. A unit with no factors is simple
     * whenever its target fixes exactly one dimension.
     */
    private fun isSimpleUnit(unit: IComputingUnit) : Int{
        val target = unit.target
        if(target.overrideCount != 1) return -1
        var dimensionIndex = -1
        for (i in 0 until target.count) {
            // A non-negative entry is a fixed member index; negative entries mark dimensions the
            // key does not override.
            if(target[i] >= 0) {
                dimensionIndex = i
                break
            }
        }
        // With overrideCount 1 there must be one non-negative entry; this fails if the count and
        // the entries disagree.
        require(dimensionIndex >= 0)

        for (factor in unit.factors) {
            if(factor.data.overrideCount != 1 || factor.data[dimensionIndex] < 0) {
                return -1
            }
        }
        return dimensionIndex
    }

    val count : Int get() = units.size

    operator fun get(index: Int) : IComputingUnit{
        return units[index]
    }

    /**
     * Linear search by equals; returns -1 for a unit that was never mapped.
     */
    fun indexOf(unit: IComputingUnit): Int {
        return units.indexOf(unit)
    }

    /**
     * Pairs of dimension index and a member-indexed list of FactorUnit lists, kept sorted
     * ascending by dimension index; member slots with no entries stay null.
     */
    private class SimpleUnitCollection : ArrayList<Pair<Int,MutableList<MutableList<FactorUnit>?>>>(){
        /**
         * Linear scan that stops at the first larger dimension. Example: with dimensions [1, 4],
         * asking for 3 passes 1 (insertIndex becomes 1), stops at 4, and inserts at 1, giving [1,
         * 3, 4]. Asking for 5 inserts at the end.
         */
        fun getOrCreateDimensionList(dimensionIndex:Int): MutableList<MutableList<FactorUnit>?> {
            var insertIndex = 0
            var i = 0
            val size = this.size
            if(i < size){
                do{
                    insertIndex = i++
                    val item = this[insertIndex]
                    if(item.first == dimensionIndex){
                        return item.second
                    }
                    if(item.first < dimensionIndex) insertIndex = i
                }while(item.first <= dimensionIndex && i < size)
            }

            val newItem = dimensionIndex to mutableListOf<MutableList<FactorUnit>?>()
            this.add(insertIndex,newItem)
            return newItem.second
        }

        fun getOrCreateMemberList(source:MutableList<MutableList<FactorUnit>?>,
                                  memberIndex:Int):MutableList<FactorUnit> {
            // Pads with nulls up to and including memberIndex. Example: size 2 and memberIndex 4
            // add slots 2, 3 and 4, giving size 5.
            if (memberIndex >= source.size) {
                var size = source.size
                if (size <= memberIndex) {
                    do {
                        val i = size++
                        source.add(null)
                    } while (i != memberIndex)
                }
            }

            var result = source[memberIndex]
            // The list for a slot is created on first use, so members never referenced cost only a
            // null.
            if (result == null) {
                result = arrayListOf()
                source[memberIndex] = result
            }
            return result
        }
    }
    /**
     * 单成员Map，one维度
     */
    private class SimpleUnitContainer : UnitContainer() {
        /**
         * Factor entries laid out as dimension, then member, then the units whose factor fixes
         * that member.
         */
        private val _factorMaps = SimpleUnitCollection()

        /**
         * Target entries with the same layout; each unit adds one entry that wraps its target as
         * Factor(target, 0).
         */
        private val _targetMaps = SimpleUnitCollection()

        fun mapping(unit: IComputingUnit, unitSequence: Int, dimensionIndex: Int){
            val factorMap = _factorMaps.getOrCreateDimensionList(dimensionIndex)
            unit.factors.forEach { factor ->
                val data = factor.data
                // isSimpleUnit has already proved these for this dimension; the requires restate
                // the precondition for this method.
                require(data.overrideCount == 1)
                val memberIndex = data[dimensionIndex]
                require(memberIndex >= 0)
                val factorUnitList = _factorMaps.getOrCreateMemberList(factorMap, memberIndex)

                factorUnitList += FactorUnit(factor, unit, unitSequence)
            }

            val target = unit.target
            require(target.overrideCount == 1)
            val targetIndex = target[dimensionIndex]
            require(targetIndex >= 0)
            val targetMap = _targetMaps.getOrCreateDimensionList(dimensionIndex)
            val targetList = _targetMaps.getOrCreateMemberList(targetMap, targetIndex)
            targetList += FactorUnit(Factor(target,0), unit, unitSequence)
            super.mapping(unit)
        }

        private abstract inner class AbstractSimpleMapper : Mapper(){
            /**
             * Tries the indexed dimensions in ascending order and returns the first unit
             * registered for the key's member there; throws when no dimension has one.
             */
            override fun findUnitByTarget(target: IDimensionKeys) : FactorUnit{
                for (pair in _targetMaps) {
                    val dimensionIndex = pair.first
                    val map = pair.second

                    val memberIndex = target[dimensionIndex]
                    // Members past the end of the list have no entries.
                    val factorUnitList = if(memberIndex < map.size) map[memberIndex] else null

                    if(factorUnitList != null && factorUnitList.isNotEmpty()){
                        return factorUnitList[0]
                    }
                }
                throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_3,target)
            }
        }

        private inner class SimpleMapper : AbstractSimpleMapper() {
            /**
             * Collects every factor entry whose fixed member equals the row's member on that
             * dimension, across all indexed dimensions, into the cleared result list.
             */
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                resetResult();
                for (pair in _factorMaps) {
                    val dimensionIndex = pair.first
                    val map = pair.second

                    val memberIndex = rowKey[dimensionIndex]
                    val factorUnitList = if (memberIndex < map.size) map[memberIndex] else null
                    if (factorUnitList != null) {
                        addAll(factorUnitList)
                    }
                }
                return getResult()
            }
        }

        /**
         * Flattened index: map[member] holds the only dependency of that member, or null.
         */
        private inner class VerySimpleMapper(private val dimensionIndex: Int,
                                             private val map:Array<FactorUnit?>) : AbstractSimpleMapper(){
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                val memberIndex = rowKey[dimensionIndex]
                val factorUnitList = if(memberIndex < map.size) map[memberIndex] else null
                if(factorUnitList != null){
                    return SingleIterator(factorUnitList)
                }
                // This mapper never adds to the result list, so the iterator returned here has no
                // items.
                return getResult()
            }
        }

        /**
         * Applies only when factors are indexed on exactly one dimension and no member has more
         * than one dependency. For example, member lists [null, [a], []] become the array [null,
         * a, null].
         */
        private fun tryGetVerySimpleMapper(): VerySimpleMapper?{
            if(_factorMaps.size == 1) {
                if (_factorMaps[0].second.all { it == null || it.size <= 1 }) {
                    //只有一个维度，且每个成员最多一个依赖
                    val dimensionIndex = _factorMaps[0].first
                    val list = _factorMaps[0].second
                    val units = arrayOfNulls<FactorUnit>(list.size)
                    for (i in list.indices) {
                        units[i] = list[i]?.let { if (it.isNotEmpty()) it[0] else null }
                    }
                    return VerySimpleMapper(dimensionIndex, units)
                }
            }
            return null;
        }

        override fun createMapper(): Mapper {
            //判定是否有性能更好的方式
            val mapper = tryGetVerySimpleMapper()
            if(mapper != null) return mapper

            return SimpleMapper()
        }
    }

    /**
     * Maps an override-dimension group to member indexes on those dimensions, then to FactorUnits.
     */
    private class ComplexUnitCollection : HashMap<OverrideDimensionGroup,HashMap<IntArrayKey,Array<FactorUnit>>>(){
        fun getOrCreateMap(dIndexes: OverrideDimensionGroup): HashMap<IntArrayKey, Array<FactorUnit>> {
            return this[dIndexes] ?: HashMap<IntArrayKey, Array<FactorUnit>>().also { this[dIndexes] = it }
        }

        fun addToList(
            mIndexes: IntArrayKey,
            map: HashMap<IntArrayKey, Array<FactorUnit>>,
            newItem: FactorUnit
        ) {
            val value = map[mIndexes]
            if(value == null){
               map[mIndexes] = arrayOf(newItem)
            } else {
               // Array plus builds a new array one longer, so earlier entries stay first, in
               // registration order.
               map[mIndexes] = value + newItem
            }
        }

        /**
         * Each factor is filed under its own group, so the factors of one unit may land in
         * different groups.
         */
        fun add(factors: IFactorCollection, unit: IComputingUnit, unitSequence: Int) {
            factors.forEach { factor ->
                val data = factor.data
                val dimensionIndexKey = data.createOverrideDimensionGroup()
                val mIndexes = IntArrayKey.create(data,dimensionIndexKey)

                val dimensionMap = getOrCreateMap(dimensionIndexKey)
                val newItem = FactorUnit(factor,unit, unitSequence)
                addToList(mIndexes,dimensionMap,newItem)
            }
        }
    }

    private class ComplexUnitContainer(private val filter: DimensionFilterCollection?) : UnitContainer() {
        private val _factorMaps = ComplexUnitCollection()

        private val _targetMaps = ComplexUnitCollection()

        fun mapping(unit: IComputingUnit, unitSequence: Int) {
            val factors = unit.factors
            _factorMaps.add(factors,unit, unitSequence)

            val target = unit.target
            val targetKey = target.createOverrideDimensionGroup()
            val targetMap = _targetMaps.getOrCreateMap(targetKey)
            val key = IntArrayKey.create(target,targetKey)
            // Targets are stored as Factor(target, 0), so target lookups return the same
            // FactorUnit type as factor lookups.
            val newItem = FactorUnit(Factor(target,0),unit, unitSequence)

            _targetMaps.addToList(key,targetMap,newItem)
            super.mapping(unit)
        }

        private inner class ComplexMapper : Mapper(){
            /**
             * Lookup buffer shared by every call of this mapper; its array length is the count of
             * the first key passed in.
             */
            private var overrideKeyCache : IntArrayKey? = null

            private fun getIntArrayKey(rowKey : IDimensionKeys) : IntArrayKey {
                var mIndexes = overrideKeyCache
                if(mIndexes == null){
                    val mArray = IntArray(rowKey.count)
                    mIndexes = IntArrayKey(mArray,rowKey.count)
                    overrideKeyCache = mIndexes
                }
                return mIndexes
            }

            /**
             * For each dimension group, copies the row's members on those dimensions into the
             * buffer and looks up factors stored with exactly those members. Example: group {0, 2}
             * and row (5, 1, 7) probe the key (5, 7).
             */
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys) : IReferenceIterator<FactorUnit>{
                val mIndexes = getIntArrayKey(rowKey)
                val mArray = mIndexes.data
                resetResult()
                var findCount = 0
                _factorMaps.forEach { (key,values) ->
                    mIndexes.count = key.overrideCount
                    val dimensionIndexes =key.overrideDimensionIndexes
                    for(i in dimensionIndexes.indices) {
                        val dimensionIndex = dimensionIndexes[i];
                        mArray[i] = rowKey[dimensionIndex]
                    }
                    val factorUnitList = values[mIndexes]
                    if(factorUnitList != null){
                        addAll(factorUnitList)
                        findCount++
                    }
                }

                // This is the reused result list itself, so the trimming below edits it in place.
                val result = getResultAsList()
                if(findCount > 1){
                    //多组命中时，按过滤条件剔除不含该维度且行成员不在过滤范围内的因子
                    fixResult(rowKey,result);
                }


                return result.toReferenceIterator()
            }

            /**
             * For each dimension that has a filter: when the row's member there is outside the
             * filter, removes every result whose factor leaves that dimension unfixed. Results
             * whose factor fixes the dimension are kept. A null filter changes nothing.
             */
            private fun fixResult(rowKey:IDimensionKeys,result :MutableList<FactorUnit>){
                filter?.also { filter ->
                    val count = rowKey.count
                    for (dimPos in 0..count-1){
                       filter.getByDimensionPosition(dimPos)?.also { dimFilter ->
                           result.iterator().let {
                               while (it.hasNext()) {
                                   val fu = it.next()
                                   if(fu.factor.data[dimPos] >= 0) continue
                                   val member =  dimFilter.dimension.members[rowKey[dimPos]]
                                   if(member !in dimFilter.members){
                                       it.remove()
                                   }
                               }
                           }
                       }
                    }
                }
            }

            /**
             * Probes target entries the same way; groups are tried in hash-map order, the first
             * hit wins, and the method throws when nothing matches.
             */
            override fun findUnitByTarget(target: IDimensionKeys) : FactorUnit{
                val mIndexes = getIntArrayKey(target)
                val mArray = mIndexes.data
                _targetMaps.forEach { (key,values) ->
                    mIndexes.count = key.overrideCount
                    val dimensionIndexes =key.overrideDimensionIndexes
                    for(i in dimensionIndexes.indices) {
                        val dimensionIndex = dimensionIndexes[i];
                        mArray[i] = target[dimensionIndex]
                    }
                    val factorUnitList = values[mIndexes]
                    if(factorUnitList != null && factorUnitList.isNotEmpty()){
                        return factorUnitList[0]
                    }
                }
                throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_3,target)
            }
        }

        override fun createMapper(): Mapper {
            return ComplexMapper()
        }
    }

    /**
     * Indexes the factors that refer to one other cube; it keeps no target index.
     */
    private class OtherCubeUnitContainer : UnitContainer(){
        private val _factorMaps = ComplexUnitCollection()

        fun mapping(unit: IComputingUnit, cubeIdFactors: IFactorCollection, unitSequence: Int){
            _factorMaps.add(cubeIdFactors,unit,unitSequence)
            super.mapping(unit)
        }

        private inner class OtherCubeMapper : Mapper(){
            /**
             * For each group, either probes with the whole row key or scans that group's entries
             * for wildcard matches.
             */
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys) : IReferenceIterator<FactorUnit>{
                resetResult()

                val rowKeyArray = rowKey.array

                _factorMaps.forEach { (dims,overrideMembers) ->
                    if(withSameDim(dims.overrideDimensionIndexes,rowKeyArray)) {
                        // The full row array is the key here, because the group covers every
                        // dimension of the row.
                        val units = overrideMembers[IntArrayKey(rowKeyArray)] ?: return@forEach
                        for (unitFactor in units) {
                            add(unitFactor)
                        }
                    } else{
                        // Picks the row's members on the group's dimensions and compares every
                        // stored key against them. Example: stored (3, -1) matches row values (3,
                        // 7), while stored (4, -1) does not.
                        val overrideIndices = dims.overrideDimensionIndexes.map {
                            rowKeyArray[it]
                        }
                        overrideMembers.forEach { (rowIndices, unitFactors) ->
                            if(include(rowIndices.data,overrideIndices)) {
                                if (unitFactors.size == 1) {
                                    add(unitFactors[0])
                                } else {
                                    addAll(unitFactors)
                                }
                            }
                        }
                    }
                }

                return getResult()
            }

            /**
             * Other-cube entries carry no target, so this lookup always throws.
             */
            override fun findUnitByTarget(target: IDimensionKeys) : FactorUnit{
                throw NotSupportedException("otherCube not support findUnitByTarget method")
            }

            //快速路径：行键在全部覆盖维度上都有确定成员
            private fun withSameDim(dims: IntArray, rowKey:IntArray): Boolean {
                // True only when the group has as many dimensions as the row and the row fixes a
                // member on each of them.
                if(dims.size != rowKey.size){
                    return false
                }
                for (dim in dims){
                    if(rowKey[dim] < 0){
                        return false
                    }
                }

                return true
            }

            /**
             * Compares position by position, where -1 in the stored key accepts any row member.
             * Two empty arrays match, and arrays of different lengths never do.
             */
            private fun include(array1:IntArray,array2: List<Int>) : Boolean{
                if(array1.isEmpty() && array2.isEmpty()){
                    return true
                }
                if (array1.size != array2.size){
                    return false;
                }
                for (i in array1.indices){
                    if(array1[i] != -1 && array1[i] != array2[i]){
                        return false
                    }
                }
                return true
            }
        }

        override fun createMapper(): Mapper {
            return OtherCubeMapper()
        }
    }

    /**
     * Units in the order they were indexed into this container; subclasses call mapping after
     * updating their own indexes.
     */
    abstract class UnitContainer :Iterable<IComputingUnit> {
        private val units = ArrayList<IComputingUnit>()

        protected open fun mapping(unit: IComputingUnit) {
            units.add(unit)
        }

        override fun iterator(): Iterator<IComputingUnit> {
            return units.iterator();
        }

        public val count : Int get() = units.size

        operator fun get(index: Int) : IComputingUnit{
            return units[index]
        }

        abstract fun createMapper() : Mapper;
    }

    /**
     * One result list per mapper instance, shared by all its lookups; each dependency lookup
     * clears it and refills it.
     */
    abstract class Mapper{
        private var resultCache = ArrayList<FactorUnit>()

        protected fun resetResult(){
            resultCache.clear()
        }

        protected fun add(item : FactorUnit){
            resultCache.add(item)
        }

        protected fun addAll(items : Array<FactorUnit>){
            if (items.size == 1) {
                resultCache.add(items[0])
            }else {
                resultCache.addAll(items)
            }
        }

        protected fun addAll(items : List<FactorUnit>){
            if(items.size == 1){
                resultCache.add(items[0])
            }else{
                resultCache.addAll(items)
            }
        }

        /**
         * Returns the live list, not a copy, so removals by the caller change the cache.
         */
        protected fun getResultAsList():MutableList<FactorUnit>{
            return resultCache
        }

        protected fun getResult() : IReferenceIterator<FactorUnit>{
            return resultCache.toReferenceIterator()
        }

        abstract fun getDependencyComputingUnits(rowKey: IDimensionKeys) : IReferenceIterator<FactorUnit>
        abstract fun findUnitByTarget(target: IDimensionKeys) : FactorUnit
    }
}
