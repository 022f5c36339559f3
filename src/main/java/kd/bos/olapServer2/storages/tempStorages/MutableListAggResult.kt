/*
 * Collects AggResult parts into one row per key, adding each later part to the row's running value
 * with DragonEngine.add. Rows keep the order in which their keys first arrive. add is
 * synchronized. iterator walks the rows once in that order and gives each key, its total and its
 * known main-cube row index.
 */
package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.computingEngine.IComputingResultIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Aggregated values by key: the values added for one key are summed.
 */
class MutableListAggResult {
    private val _rows = ArrayList<Row>()
    private val _indexes = HashMap<Key, Int>()

    @Synchronized
    fun add(row: AggResult) {
        // Copies the key values, so the caller may reuse its key object after add returns.
        val key = Key(IntArray(row.key.count) { row.key[it] })
        val index = _indexes[key]
        if (index == null) {
            _indexes[key] = _rows.size
            // The first part is stored as it is. Parts 2, 3 and 5 for one key give 10 after two
            // additions.
            _rows.add(Row(key, row.value, row.targetKeyIndexAtMainCube))
        } else {
            val current = _rows[index]
            current.value = DragonEngine.add(current.value, row.value)
            // A negative index leaves a known one in place, while a later non-negative one
            // replaces it.
            if (row.targetKeyIndexAtMainCube >= 0) current.mainCubeRowIndex = row.targetKeyIndexAtMainCube
        }
    }

    fun iterator(): IComputingResultIterator = object : IComputingResultIterator {
        private var index = -1

        // Starts before the first row; each call moves forward by one row.
        override fun next(): Boolean = ++index < _rows.size

        override val mainCubeRowIndex: Long
            get() = _rows[index].mainCubeRowIndex

        override val targetValue: Any?
            get() = _rows[index].value

        override val targetKey: IDimensionKeys
            get() = _rows[index].key
    }

    private class Key(override val array: IntArray) : IDimensionKeys {
        override fun get(dimensionIndex: Int): Int = array[dimensionIndex]

        override val count: Int
            get() = array.size

        override fun hashCode(): Int = array.contentHashCode()

        override fun equals(other: Any?): Boolean = other is Key && array.contentEquals(other.array)
    }

    private class Row(val key: Key, var value: Any?, var mainCubeRowIndex: Long)
}
