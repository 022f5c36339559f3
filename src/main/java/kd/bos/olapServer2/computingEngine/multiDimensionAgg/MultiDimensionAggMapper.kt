/*
 * Maps a row key to the aggregation rows it feeds, using one dependency mapping table per axis of
 * the computing unit. The mapper holds the tables, and createMapRowIteratorBuilder picks a builder
 * for them. The builder's createIterator turns each row key into an IMapRowIterator: the caller
 * calls next() and reads isStored and operator only after it returns true. Each builder reuses its
 * iterator instances, so an iterator it returns is valid only until that builder's next
 * createIterator call.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer2.storages.SimpleRowKey

class MultiDimensionAggMapper {
    private val _mappingTables: Array<DimensionAggDependencyMappingTable>
    private val ruleMasker: AggShieldRuleMasker

    constructor(unit: MultiDimensionAggComputingUnit, ruleMasker: AggShieldRuleMasker) : this(unit, ruleMasker, false)

    constructor(unit: MultiDimensionAggComputingUnit, ruleMasker: AggShieldRuleMasker, isDynamicCalc: Boolean) {
        this.ruleMasker = ruleMasker
        // Table i is built from axis i, so the tables keep the axes' order.
        _mappingTables = Array<DimensionAggDependencyMappingTable>(unit.axes.size) { i ->
            DimensionAggDependencyMappingTable(
                unit.axes.get(
                    i
                ), isDynamicCalc
            )
        }
    }

    fun createMapRowIteratorBuilder(): IMapRowIteratorBuilder {
        // The simple builder is used only when there are no shield rules to scan and every table
        // maps all its members to one target; otherwise the general builder gets a clone of the
        // masker, not the mapper's own instance.
        if (ruleMasker.isRuleScannerEmpty) {
            if (_mappingTables.all { m -> m.isAllMapToOneTarget() }) {
                return SimpleMapRowIteratorBuilder(_mappingTables)
            } else {
                return MapRowIteratorBuilder(ruleMasker.clone(), _mappingTables)
            }
        } else {
            return MapRowIteratorBuilder(ruleMasker.clone(), _mappingTables)
        }
    }

    private class MapRowIteratorBuilder(
        private val ruleMasker: AggShieldRuleMasker,
        mappingTables: Array<DimensionAggDependencyMappingTable>
    ) : IMapRowIteratorBuilder {
        private val _seqItr: AggTargetRowIterator
        private val _oneSeqItr: OneMapRowIterator

        init {
            this._seqItr = AggTargetRowIterator(Array(mappingTables.size) { index ->
                AggTargetRowStep(mappingTables[index])
            })
            this._oneSeqItr = OneMapRowIterator()
        }

        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            val targetKeyArray = rowKey.array
            val aggRule = ruleMasker.getAggMask(rowKey)
            for (step in _seqItr.steps) {
                step.reset(targetKeyArray)
                // A step whose bit in the row's mask is off and whose shieldAgg() reports true
                // cancels the whole row: the steps after it are not reset, and the empty iterator
                // is returned.
                if (!aggRule.get(step.dimensionPosition) && step.shieldAgg()) {
                    return EmptyMapRowIterator
                }
            }

            val isStored = _seqItr.isStored
            // The stored flag is read before the reset and passed in negated.
            _seqItr.reset(targetKeyArray, !isStored)
            if (_seqItr.onlyOneRow) {
                // 如果源行只有一行, row没有目标行, 那么row就可以不计算, 因为目标行的值是结果
                // 如果源行有多行, 那么只能使用row去汇总
                return if (_seqItr.next()) _oneSeqItr.reset(
                    _seqItr.operator,
                    isStored
                ) else EmptyMapRowIterator
            }
            // With several source rows the shared sequence iterator itself is returned, so the
            // caller must finish with it before requesting another.
            return _seqItr
        }
    }

    private class SimpleMapRowIteratorBuilder(
        private val mappingTables: Array<DimensionAggDependencyMappingTable>
    ) : IMapRowIteratorBuilder {
        private val _oneSeqItr: OneMapRowIterator

        init {
            this._oneSeqItr = OneMapRowIterator()
        }

        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            val cellKeyArray = rowKey.array
            // The fold starts from stored and PLUS. For each table, the first mapping row rewrites
            // the member in the key array, ANDs in its stored flag and is combined into the
            // operator with xor. Only rows[0] is read, which fits the condition under which this
            // builder is chosen.
            var isStored = true
            var operator = AggOperators.PLUS
            for (table in mappingTables) {
                val memberPosition = cellKeyArray[table.dimensionPosition]
                val rows = table.tryGetMappingRows(memberPosition)
                    ?: throw RuntimeException(rowKey.toString() + " at " + table.dimensionPosition + " value is " + memberPosition + " .")
                cellKeyArray[table.dimensionPosition] = rows[0].memberPosition
                isStored = isStored && rows[0].isStored
                operator = operator.xor(rows[0].operator)
            }
            // If every first row is stored there is nothing to compute; otherwise a single row
            // with the combined operator is returned.
            return if (isStored) EmptyMapRowIterator else _oneSeqItr.reset(operator, false)
        }
    }

    interface IMapRowIterator : IIterator {
        val isStored: Boolean
        val operator: AggOperators
    }

    interface IMapRowIteratorBuilder {
        fun createIterator(rowKey: SimpleRowKey): IMapRowIterator
    }

    /**
     * 只返回一行的迭代器
     */
    class OneMapRowIterator : IMapRowIterator {
        override var operator: AggOperators = AggOperators.PLUS
            private set
        override var isStored = false
            private set
        private var _hasValue = false

        /**
         * Returns true once after each reset, then false until the next reset.
         */
        override fun next(): Boolean {
            val r = _hasValue
            _hasValue = false
            return r
        }

        fun reset(opt: AggOperators, isStored: Boolean): IMapRowIterator {
            _hasValue = true
            this.operator = opt
            this.isStored = isStored
            return this
        }
    }

    /**
     * next() never returns true here, so callers that read isStored or operator only after a true
     * next() never reach the throwing getters.
     */
    object EmptyMapRowIterator : IMapRowIterator {
        override fun next(): Boolean {
            return false
        }

        override val isStored: Boolean
            get() {
                throw NotSupportedException()
            }

        override val operator: AggOperators
            get() {
                throw NotSupportedException()
            }
    }
}
