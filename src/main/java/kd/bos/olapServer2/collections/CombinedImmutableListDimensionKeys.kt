package kd.bos.olapServer2.collections

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Assembles row keys from one column per dimension. get returns one shared instance that the next
 * get overwrites.
 */
class CombinedImmutableListDimensionKeys(private val columns: Array<IImmutableListInt>)
    : IImmutableList<IDimensionKeys>, IListEqualEx<IDimensionKeys> {
    private val _array = IntArray(columns.size)
    private val _keys = IntArrayDimensionKeys(_array)

    override val count: Long = if (columns.isEmpty()) 0L else columns[0].count

    override fun get(index: Long): IDimensionKeys {
        for (i in columns.indices) {
            _array[i] = columns[i][index]
        }
        return _keys
    }

    override fun isValueAtIndex(index: Long, value: IDimensionKeys): Boolean {
        for (i in columns.indices) {
            if (columns[i][index] != value[i]) return false
        }
        return true
    }
}
