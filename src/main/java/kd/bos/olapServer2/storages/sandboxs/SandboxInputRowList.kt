package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.collections.IImmutableDictionary
import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.LockInstance
import kd.bos.olapServer2.storages.RowIndexUtil

/**
 * The values written in a sandbox, one value per key. A key of the real cube keeps its value by
 * the real row index; any other key is an added row, whose global index has the partition
 * position addedRowsPartition.
 */
class SandboxInputRowList(real: CubeWorkspace, tempPool: ByteBufferResourcePool) : Closeable {
    private val dimensionCount = real.metadata.dimensions.count
    private val lock = ReentrantReadWriteLock()

    private var _keys = IntArray(dimensionCount * 1024)
    private val _values = ArrayList<Any?>()
    private val _addedIndexes = HashMap<AddedKey, Int>()
    private val _updatedValues = HashMap<Long, Any?>()

    val rowCount: Long
        get() = _values.size.toLong()

    val writeLock: Closeable
        get() = LockInstance(lock.writeLock().also { it.lock() })

    val readLock: Closeable
        get() = LockInstance(lock.readLock().also { it.lock() })

    /**
     * Returns true when a value was replaced, false when a row was added.
     */
    fun addOrUpdate(key: IDimensionKeys, value: Any?, realIndexOf: (IDimensionKeys) -> Long): Boolean {
        val realIndex = realIndexOf(key)
        if (realIndex >= 0) {
            _updatedValues[realIndex] = value
            return true
        }
        return addOrUpdateAdded(key, value)
    }

    fun addOrUpdate4Calc(key: IDimensionKeys, value: Any?) {
        addOrUpdateAdded(key, value)
    }

    /**
     * rowIndex is the global index of a real row or of an added row.
     */
    fun update4Calc(rowIndex: Long, value: Any?) {
        if (RowIndexUtil.getPartitionPosition(rowIndex) == addedRowsPartition) {
            _values[RowIndexUtil.getPartitionRowIndex(rowIndex).toInt()] = value
        } else {
            _updatedValues[rowIndex] = value
        }
    }

    private fun addOrUpdateAdded(key: IDimensionKeys, value: Any?): Boolean {
        val addedKey = AddedKey(IntArray(dimensionCount) { key[it] })
        val index = _addedIndexes[addedKey]
        if (index != null) {
            _values[index] = value
            return true
        }
        val newIndex = _values.size
        if (_keys.size < (newIndex + 1) * dimensionCount) _keys = _keys.copyOf(_keys.size * 2)
        addedKey.array.copyInto(_keys, newIndex * dimensionCount)
        _values.add(value)
        _addedIndexes[addedKey] = newIndex
        return false
    }

    fun flush() {
    }

    /**
     * The dimension's members of the added rows.
     */
    fun getAddedDataDimensionList(dimension: Dimension): IImmutableListInt = object : IImmutableListInt {
        private val position = dimension.position

        override val count: Long
            get() = rowCount

        override fun get(index: Long): Int = _keys[index.toInt() * dimensionCount + position]
    }

    /**
     * The values of the added rows.
     */
    val addedDataMeasureList: IImmutableList<Any?> = object : IImmutableList<Any?> {
        override val count: Long
            get() = rowCount

        override fun get(index: Long): Any? = _values[index.toInt()]
    }

    /**
     * The values written over real rows, by real row index; undefined for a row not written.
     */
    val updatedMeasureDictionary: IImmutableDictionary<Long, Any?> = object : IImmutableDictionary<Long, Any?> {
        override fun tryGetValue(key: Long): Any? =
            if (_updatedValues.containsKey(key)) _updatedValues[key] else undefined
    }

    override fun close() {
        _values.clear()
        _addedIndexes.clear()
        _updatedValues.clear()
    }

    private class AddedKey(val array: IntArray) {
        override fun hashCode(): Int = array.contentHashCode()

        override fun equals(other: Any?): Boolean = other is AddedKey && array.contentEquals(other.array)
    }

    private companion object {
        const val addedRowsPartition = 8388607
    }
}
