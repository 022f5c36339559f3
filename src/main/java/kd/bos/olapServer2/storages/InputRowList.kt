package kd.bos.olapServer2.storages

import java.io.Flushable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IGetOrAddStrategy
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableDictionaryObserver
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.containers.ICubeMainMetadata

/**
 * The rows of one partition: the key index map and the measure lists, which share row indexes.
 * It belongs to one resource pool; once the pool is replaced, using it throws.
 */
class InputRowList(
    private val keys: IMutableIndexMap<IDimensionKeys>,
    private val values: IMutableCanSetList<IMeasureValues>,
    private val changeVersionManager: ChangeVersionManager,
    val splitCount: Long,
    private val cubeMainMetadata: ICubeMainMetadata
) : Flushable {
    private val version = changeVersionManager.changeVersion

    val count: Long
        get() = cubeMainMetadata.rowCount

    /**
     * Returns the new row's index, -(rowIndex + 1) when the row existed and was updated, or
     * Long.MIN_VALUE when the strategy refused to add the row.
     */
    fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues,
                    strategy: IAddOrUpdateStrategy<IMeasureValues>?,
                    observer: IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>?): Long {
        changeVersionManager.checkVersion(version)
        val index = keys.getOrAdd(key, if (strategy == null) null else AddStrategy(strategy))
        if (index == Long.MIN_VALUE) return index
        if (index >= 0) {
            values.add(value)
            cubeMainMetadata.rowCount = index + 1
            observer?.onAdded(index, key, value)
            return index
        }
        val rowIndex = -index - 1
        val newValue = if (strategy != null && strategy.supportModifiedValue)
            strategy.modifiedValue(values[rowIndex], value, rowIndex) else value
        values[rowIndex] = newValue
        observer?.onUpdated(rowIndex, key, newValue)
        return index
    }

    fun add(key: IDimensionKeys, values: IMeasureValues): Long {
        changeVersionManager.checkVersion(version)
        val index = keys.add(key)
        this.values.add(values)
        cubeMainMetadata.rowCount = index + 1
        return index
    }

    /**
     * Returns the row's key.
     */
    fun update(rowIndex: Long, values: IMeasureValues): IDimensionKeys {
        changeVersionManager.checkVersion(version)
        this.values[rowIndex] = values
        return keys.getKey(rowIndex)
    }

    fun getMeasureValues(rowIndex: Long): IMeasureValues = values[rowIndex]

    /**
     * Returns -1 when no row has the key.
     */
    fun getKeyIndex(key: IDimensionKeys): Long {
        val index = keys.getOrAdd(key, NeverAddStrategy)
        return if (index < 0 && index != Long.MIN_VALUE) -index - 1 else -1L
    }

    override fun flush() {
        (keys as? Flushable)?.flush()
        (values as? Flushable)?.flush()
    }

    private class AddStrategy(private val strategy: IAddOrUpdateStrategy<IMeasureValues>) : IGetOrAddStrategy {
        override fun canAdd(): Boolean = strategy.canAdd()
    }

    private object NeverAddStrategy : IGetOrAddStrategy {
        override fun canAdd(): Boolean = false
    }
}
