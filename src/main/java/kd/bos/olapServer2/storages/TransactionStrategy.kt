/*
 * Wraps an optional base add-or-update strategy and snapshots a row's current measure values
 * before they are modified. modifiedValue copies the current values into a reused buffer, exposed
 * as originalValues. It then hands them to the base strategy only when that strategy supports
 * modification and the tid map holds -1 for the row; otherwise the new value is returned as is.
 * Adding is allowed unless the base strategy refuses.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.dataEntities.IMeasureValues

/// 缓存了原始节点的值
internal class TransactionStrategy(private val baseStrategy: IAddOrUpdateStrategy<IMeasureValues>?, private val tidMap: IMutableMapLong2Long) : IAddOrUpdateStrategy<IMeasureValues> {

    /**
     * The buffer is replaced only when the measure count changes, so the contents of
     * originalValues hold only until the next modifiedValue call.
     */
    private var _originalValues: StaticMeasureValueCollection = StaticMeasureValueCollection(0)

    val originalValues: IMeasureValues
        get() {
            return this._originalValues
        }

    override val supportModifiedValue: Boolean get() {
        return true
    }

    override fun canAdd(): Boolean {
        return this.baseStrategy?.canAdd() ?: true
    }

    /// 修改前我要先填充原始值
    /// 记录现在的值
    override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues, rowIndex: Long) : IMeasureValues {
        val originalValues = if (this._originalValues.count != current.count) {
            val originalValues = StaticMeasureValueCollection(current.count)
            this._originalValues = originalValues
            originalValues
        } else {
            this._originalValues
        }

        for (i in 0 until current.count) {
            originalValues[i] = current[i]
        }

        // Example: for a row whose tidMap entry is -1, the base strategy receives originalValues
        // and newValue; any other entry returns newValue.
        return if (this.baseStrategy != null && this.baseStrategy.supportModifiedValue && tidMap.get(rowIndex) == -1L)
            this.baseStrategy.modifiedValue(originalValues, newValue, rowIndex) else newValue
    }
}
