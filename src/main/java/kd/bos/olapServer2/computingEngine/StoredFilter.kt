package kd.bos.olapServer2.computingEngine

import java.util.BitSet

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Matches a key when, on every checked dimension, its member is among the allowed positions of that dimension.
 * A null slot leaves the dimension unchecked.
 */
class StoredFilter internal constructor(private val allowedMembers: Array<BitSet?>) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        for (i in allowedMembers.indices) {
            val allowed = allowedMembers[i] ?: continue
            if (!allowed.get(key[i])) return false
        }
        return true
    }

    fun clone(): StoredFilter = StoredFilter(allowedMembers.copyOf())
}
