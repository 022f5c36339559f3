package kd.bos.olapServer2.collections

interface IAddOrUpdateStrategy<T> {
    /**
     * Whether a missing row may be added.
     */
    fun canAdd(): Boolean = true

    /**
     * Whether modifiedValue is applied before an existing row is updated.
     */
    val supportModifiedValue: Boolean

    fun modifiedValue(current: T, newValue: T, rowIndex: Long): T
}
