/*
 * Callbacks that receive an entry's index, key and value when it is added or updated.
 */
package kd.bos.olapServer2.collections

interface IMutableDictionaryObserver<K, V> {
    fun onAdded(addIndex: Long, key: K, value: V)

    fun onUpdated(updateIndex: Long, key: K, value: V)
}
