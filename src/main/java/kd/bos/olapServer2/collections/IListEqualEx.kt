package kd.bos.olapServer2.collections

interface IListEqualEx<in T> {
    /**
     * Compares the stored item at index with value without materialising the stored item.
     */
    fun isValueAtIndex(index: Long, value: T): Boolean
}
