package kd.bos.olapServer2.storages.tempStorages

import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap

/**
 * The cells of a linked cube that a hash join reads, by member positions. Only the members merged
 * for each dimension are kept.
 */
class MemorySubCube(private val dimensionCount: Int) {
    private val _members = Array(dimensionCount) { BitSet() }
    private val _values = ConcurrentHashMap<Key, Any>()

    @Synchronized
    fun merge(dimensionIndex: Int, memberPositions: IntArray) {
        memberPositions.forEach { _members[dimensionIndex].set(it) }
    }

    /**
     * Null when the cell was not written.
     */
    operator fun get(memberPositions: IntArray): Any? = _values[Key(memberPositions)]

    fun createWriter(): Writer = Writer()

    inner class Writer {
        operator fun set(memberPositions: IntArray, value: Any?) {
            for (i in 0 until dimensionCount) {
                if (!_members[i].get(memberPositions[i])) return
            }
            val key = Key(memberPositions.clone())
            if (value == null) _values.remove(key) else _values[key] = value
        }
    }

    private class Key(val array: IntArray) {
        override fun hashCode(): Int = array.contentHashCode()

        override fun equals(other: Any?): Boolean = other is Key && array.contentEquals(other.array)
    }
}
