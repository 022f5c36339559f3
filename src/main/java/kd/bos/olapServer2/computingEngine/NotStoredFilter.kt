/*
 * Inverts a wrapped keys filter and can copy itself, turning constant inner filters into the
 * opposite constant.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Negates the wrapped filter; clone supports only certain inner filter types.
 */
class NotStoredFilter(private val filter: IDimensionKeysFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return !filter.match(key)
    }

    /**
     * Always-true gives the always-false object and the reverse; a StoredFilter is cloned and
     * wrapped again; any other inner type throws NotSupportedException.
     */
    fun clone(): IDimensionKeysFilter {
        if (this.filter is AlwaysTrueDimensionKeysFilter) {
            return AlwaysFalseDimensionKeysFilter
        } else if (this.filter is AlwaysFalseDimensionKeysFilter) {
            return AlwaysTrueDimensionKeysFilter
        } else if (this.filter is StoredFilter) {
            return NotStoredFilter(this.filter.clone())
        } else {
            throw NotSupportedException("notStoredFilter clone error")
        }
    }
}
