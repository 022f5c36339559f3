/*
 * Holds per-computation maps from dimension keys to values, which one owner clears together. Keys
 * are wrapped so that equality and hashing come from the supplied comparer. addOrUpdate merges one
 * value through a strategy, and merge folds a whole cube into another and empties it.
 * ComputingTempCube stores a copy of each result, and TempCubeStorage registers every cube it
 * creates so that close can clear them all.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * A temporary cube in memory: one value per row key, keys compared with the comparer. Keys are copied on insert,
 * so callers may reuse theirs.
 */
open class TempCube<V> internal constructor(private val cube: Cube, private val comparer: IEqualityComparer<IDimensionKeys>) {
    private val _map = HashMap<Key, V>()

    val entries: Iterable<Map.Entry<IDimensionKeys, V>>
        get() = _map.entries.map { java.util.AbstractMap.SimpleImmutableEntry<IDimensionKeys, V>(it.key.keys, it.value) }

    fun addOrUpdate(key: IDimensionKeys, value: V, strategy: IAddOrUpdateStrategy<in V>) {
        val probe = Key(key)
        if (_map.containsKey(probe)) {
            if (strategy.supportModifiedValue) {
                @Suppress("UNCHECKED_CAST")
                _map[probe] = strategy.modifiedValue(_map[probe] as V, value, -1L) as V
            } else {
                // HashMap keeps the existing key on replacement, so the stored copy stays and the
                // probe is not kept.
                _map[probe] = value
            }
        } else if (strategy.canAdd()) {
            // Copies key.count positions into a new SimpleRowKey, so the caller may change its key
            // object afterwards without moving this entry.
            _map[Key(SimpleRowKey(cube, IntArray(key.count) { key[it] }))] = value
        }
    }

    /**
     * Moves every entry of other into this cube.
     */
    internal fun merge(other: TempCube<V>, strategy: IAddOrUpdateStrategy<in V>) {
        // Keys of other are already copies and are moved as they are. A key found in both cubes is
        // combined by modifiedValue without the supportModifiedValue or canAdd checks.
        for ((key, value) in other._map) {
            if (_map.containsKey(key)) {
                @Suppress("UNCHECKED_CAST")
                _map[key] = strategy.modifiedValue(_map[key] as V, value, -1L) as V
            } else {
                _map[key] = value
            }
        }
        other._map.clear()
    }

    internal fun clear() {
        _map.clear()
    }

    private inner class Key(val keys: IDimensionKeys) {
        override fun equals(other: Any?): Boolean = other is TempCube<*>.Key && comparer.equals(keys, other.keys)

        /**
         * Folds the high 32 bits of the long hash into the low ones: 0x100000002 gives 2 xor 1 =
         * 3.
         */
        override fun hashCode(): Int = comparer.getHashCode(keys).let { (it xor (it ushr 32)).toInt() }
    }
}

/**
 * A temporary cube of computed targets; values with the same key are added up.
 */
class ComputingTempCube internal constructor(cube: Cube, comparer: IEqualityComparer<IDimensionKeys>) :
    TempCube<ComputingResult>(cube, comparer) {
    private val strategy = AggAddOrUpdateStrategy()

    fun addOrUpdate(key: IDimensionKeys, value: ComputingResult) {
        // Only measureValue and targetKeyIndexAtMainCube are carried over, and the caller's object
        // is never the one kept.
        val copy = ComputingResult(value.measureValue)
        copy.targetKeyIndexAtMainCube = value.targetKeyIndexAtMainCube
        addOrUpdate(key, copy, strategy)
    }
}

/**
 * Owns the temporary cubes of one computation and releases them on close.
 */
class TempCubeStorage internal constructor(private val cube: Cube) : Closeable {
    private val _cubes = ArrayList<TempCube<*>>()

    fun <V> createTempCube(comparer: IEqualityComparer<IDimensionKeys>): TempCube<V> =
        register(TempCube(cube, comparer))

    fun createComputingTempCube(comparer: IEqualityComparer<IDimensionKeys>): ComputingTempCube =
        register(ComputingTempCube(cube, comparer))

    private fun <T : TempCube<*>> register(tempCube: T): T {
        synchronized(_cubes) { _cubes.add(tempCube) }
        return tempCube
    }

    override fun close() {
        synchronized(_cubes) {
            _cubes.forEach { it.clear() }
            _cubes.clear()
        }
    }
}
