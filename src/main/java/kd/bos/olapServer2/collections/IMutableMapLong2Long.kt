package kd.bos.olapServer2.collections

interface IMutableMapLong2Long {
    /**
     * @return -1 when the key is absent
     */
    operator fun get(key: Long): Long

    operator fun set(key: Long, value: Long)

    fun clear()
}
