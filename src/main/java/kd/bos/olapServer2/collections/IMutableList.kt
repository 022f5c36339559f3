package kd.bos.olapServer2.collections

interface IMutableList<T> : IImmutableList<T> {
    /**
     * @return index of added item
     */
    fun add(value: T): Long
}
