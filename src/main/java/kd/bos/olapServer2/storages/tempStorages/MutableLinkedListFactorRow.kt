/*
 * Groups CalcUnitFactor records into one row per pair of unit sequence and target key, keeping
 * rows in the order they first arrive. Each factor value is stored in its row at its factor id.
 * add is synchronized so several collectors can feed it. A Cursor then walks the rows in arrival
 * order for the computing step, and updateTargetValue stores each result at the row index the
 * cursor reports.
 */
package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.computingEngine.IComputingResultIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * The targets of computing units with the factor values collected for them: the factors added for
 * one target key and unit are linked into one row. Each row later takes the computed value.
 */
class MutableLinkedListFactorRow {
    private val _rows = ArrayList<Row>()
    /**
     * Maps each key to its position in _rows. The two grow together inside add.
     */
    private val _indexes = HashMap<RowKey, Int>()
    private var _factorCount = 0L

    @Synchronized
    fun add(factor: CalcUnitFactor) {
        // Copies the key values, so the caller may change or reuse its IDimensionKeys after add
        // returns.
        val rowKey = RowKey(factor.unitSequence, IntArray(factor.targetKey.count) { factor.targetKey[it] })
        val index = _indexes.getOrPut(rowKey) {
            // The first record for a key sets the row's initial main-cube index, which may be
            // negative.
            _rows.add(Row(rowKey, factor.targetKeyIndexAtMainCube))
            _rows.size - 1
        }
        val row = _rows[index]
        // A later non-negative index replaces an earlier one, but a negative index never erases a
        // known one.
        if (factor.targetKeyIndexAtMainCube >= 0) row.mainCubeRowIndex = factor.targetKeyIndexAtMainCube
        // A factorId of -1 only registers the target row; it stores no value and is not counted.
        if (factor.factorId >= 0) {
            // Grows to exactly factorId + 1. Adding id 2 and then id 0 gives size 3 after the
            // first call, with slot 1 left null.
            if (row.factors.size <= factor.factorId) row.factors = row.factors.copyOf(factor.factorId + 1)
            row.factors[factor.factorId] = factor.value
            // Counts each value stored, so writing the same factor id twice counts twice.
            _factorCount++
        }
    }

    /**
     * index is Cursor.index, the row's position in arrival order.
     */
    fun updateTargetValue(index: Int, value: Any?) {
        _rows[index].targetValue = value
    }

    fun getFactorCount(): Long = _factorCount

    fun iterator(): Cursor = Cursor()

    inner class Cursor : IComputingResultIterator {
        var index = -1
            private set

        private val row: Row
            get() = _rows[index]

        // Starts at -1, so the first next() moves to row 0. Reading a property before that call,
        // or after next() returns false, fails on the list index.
        override fun next(): Boolean = ++index < _rows.size

        override val targetKey: IDimensionKeys
            get() = row.key

        val calcUnitId: Int
            get() = row.key.unitSequence

        /**
         * Indexed by factor id; a factor without value is null.
         */
        @Suppress("UNCHECKED_CAST")
        val factorArray: Array<Any>
            get() = row.factors as Array<Any>

        override val mainCubeRowIndex: Long
            get() = row.mainCubeRowIndex

        override val targetValue: Any?
            get() = row.targetValue
    }

    private class RowKey(val unitSequence: Int, override val array: IntArray) : IDimensionKeys {
        override fun get(dimensionIndex: Int): Int = array[dimensionIndex]

        override val count: Int
            get() = array.size

        /**
         * Mixes in the unit sequence, so the same key under two units hashes to different values.
         */
        override fun hashCode(): Int = array.contentHashCode() * 31 + unitSequence

        override fun equals(other: Any?): Boolean =
            other is RowKey && unitSequence == other.unitSequence && array.contentEquals(other.array)
    }

    private class Row(val key: RowKey, var mainCubeRowIndex: Long) {
        var factors = arrayOfNulls<Any>(0)
        var targetValue: Any? = null
    }
}
