package kd.bos.olapServer2.collections

interface IMutableListLong : IImmutableListLong {
    /**
     * @return index of added item
     */
    fun add(value: Long): Long
}
