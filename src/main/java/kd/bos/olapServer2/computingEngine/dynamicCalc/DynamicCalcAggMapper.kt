/*
 * Maps a cell's row key to the row keys it draws on for dynamic calculation. Construction picks
 * one of two paths: a single-step rewrite of the key, or a stateful iterator that wraps the
 * general multi-dimension aggregation mapper. The init block makes this choice once, and
 * createMapRowIteratorBuilder then calls the chosen factory on every call. Iterators reuse their
 * objects and work on the row key they are given, so each result must be consumed before the next
 * createIterator call.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.DimensionAggDependencyMappingTable
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper.EmptyMapRowIterator
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper.IMapRowIterator
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper.IMapRowIteratorBuilder
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper.OneMapRowIterator
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

class DynamicCalcAggMapper(
    unit: MultiDimensionAggComputingUnit,
    private val cube: Cube,
    private val storedFilter: StoredFilter,
    private val filter: IDimensionKeysFilter,
    ruleMasker: AggShieldRuleMasker,
    private val isSimpleFilter: Boolean
) {

    /**
     * Factory chosen in init: the fast path returns a new VerySimpleMapRowIteratorBuilder over the
     * shared mapping tables, the other path a new MapRowIteratorBuilder with its own cloned stored
     * filter.
     */
    private val proxy: () -> IMapRowIteratorBuilder

    init {
        // Fast path only when no extra filtering applies and every axis maps each member to a single target.
        proxy =
            if (!isSimpleFilter || !ruleMasker.isRuleScannerEmpty || cube.validDataRules.validFilter !== AlwaysTrueDimensionKeysFilter)
                // Null here falls through to the run block below, the general path.
                null
            else {
                val mappingTables = Array(unit.axes.size) {
                    DimensionAggDependencyMappingTable(
                        unit.axes[it],
                        false
                    )
                }
                // A single axis that maps some member to more than one target sends every axis
                // down the general path.
                if (mappingTables.all { it.isAllMapToOneTarget() })
                    ({ VerySimpleMapRowIteratorBuilder(mappingTables) })
                else null
            } ?: run {
                // Built once and shared by every builder the factory makes, but each builder gets
                // its own core builder from it.
                val core = MultiDimensionAggMapper(unit, ruleMasker, true)
                fun() = MapRowIteratorBuilder(
                    cube,
                    storedFilter.clone(),
                    filter,
                    core.createMapRowIteratorBuilder(),
                    isSimpleFilter
                )
            }
    }

    fun createMapRowIteratorBuilder() = proxy()

    private class VerySimpleMapRowIteratorBuilder(private val mappingTables: Array<DimensionAggDependencyMappingTable>) :
        IMapRowIteratorBuilder {
        private val _oneSeqItr = OneMapRowIterator()

        // Rewrites each axis's slot in the key array in place to its first mapping target, so the
        // caller's row key itself changes. The result is a single row, or the empty iterator as
        // soon as an axis has no mapping for its member.
        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            val cellKeyArray = rowKey.array
            var isStored = true
            var operator = AggOperators.PLUS
            for (table in mappingTables) {
                val memberPosition = cellKeyArray[table.dimensionPosition]
                val rows = table.tryGetMappingRows(memberPosition)
                    ?: return EmptyMapRowIterator;
                cellKeyArray[table.dimensionPosition] = rows[0].memberPosition
                // The row is stored only if every axis's target is stored.
                isStored = isStored && rows[0].isStored
                // Starts from PLUS and folds in each axis's operator with xor.
                operator = operator.xor(rows[0].operator)
            }
            return _oneSeqItr.reset(operator, isStored)
        }
    }

    /**
     * First yields the input row itself, BuildSequence marks that yielded row, Core walks the core
     * mapper's rows, and End stops.
     */
    private enum class IteratorState {
        First,
        BuildSequence,
        Core,
        End
    }

    /**
     * Serves as both builder and iterator, so createIterator only resets state and returns this
     * object.
     */
    private class MapRowIteratorBuilder(
        cube: Cube,
        private val storedFilter: IDimensionKeysFilter,
        filter: IDimensionKeysFilter,
        private val coreBuilder: IMapRowIteratorBuilder,
        isSampleFilter: Boolean
    ) :
        IMapRowIteratorBuilder, IMapRowIterator {
        private val validFilter = cube.validDataRules.validFilter
        private val mergeFilter = filter and validFilter
        /**
         * Skipping the merged filter in coreNext is allowed only when the cube's valid-data filter
         * always passes.
         */
        private val isSampleFilter = isSampleFilter && validFilter === AlwaysTrueDimensionKeysFilter

        private var _currentItr: IMapRowIterator = EmptyMapRowIterator
        private var _state = IteratorState.First
        private var _currentRowKey = SimpleRowKey(cube)

        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            _currentRowKey = rowKey;
            _state = IteratorState.First;
            return this
        }

        override fun next(): Boolean {
            return when (_state) {
                IteratorState.First -> firstNext()
                IteratorState.BuildSequence -> buildSequenceAndNext()
                IteratorState.Core -> coreNext()
                IteratorState.End -> false
            }
        }

        override val operator get() = _currentItr.operator

        /**
         * True only for the input row returned by firstNext, never for rows from the core
         * iterator.
         */
        override val isStored get() = _state == IteratorState.BuildSequence

        // A row passing the merged filter is first yielded as stored, then its aggregation sources follow.
        private fun firstNext(): Boolean {
            // A row that fails the stored filter yields nothing at all.
            return if (!storedFilter.match(_currentRowKey))
                false.apply { _state = IteratorState.End }
            else {
                // A stored row that fails the merged filter is not yielded itself, and iteration
                // moves straight to its sources.
                if (mergeFilter.match(_currentRowKey)) {
                    _state = IteratorState.BuildSequence;
                    true
                } else buildSequenceAndNext()
            }
        }

        private fun buildSequenceAndNext(): Boolean {
            _currentItr = coreBuilder.createIterator(_currentRowKey)
            _state = IteratorState.Core;
            return coreNext()
        }

        private fun coreNext(): Boolean {
            while (_currentItr.next()) {
                // With the simple filter every core row is accepted, otherwise the merged filter
                // is checked against _currentRowKey.
                if (isSampleFilter || mergeFilter.match(_currentRowKey))
                    return true
            }
            run { _state = IteratorState.End; return false }
        }
    }
}
