package kd.bos.olapServer2.collections

import java.io.Flushable

/**
 * Maps each key to a dense index (the order of adding).
 */
interface IMutableIndexMap<TKey> : Flushable {
    /**
     * @return index of an added key, or -(index + 1) of an existing key, or IGetOrAddStrategy.NotFound
     */
    fun getOrAdd(key: TKey, strategy: IGetOrAddStrategy?): Long

    /**
     * Adds a key that is known to be missing.
     */
    fun add(key: TKey): Long

    fun getKey(index: Long): TKey
}
