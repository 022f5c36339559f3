package kd.bos.olapServer2.collections

interface IImmutableDictionary<K, V> {
    /**
     * @return the value of key, or the common undefined sentinel when the key is absent
     */
    fun tryGetValue(key: K): V
}
