/*
 * Filters dimension keys by predicate; the and combinator skips wrapping whenever either side is
 * the always-true filter, so chained optional filters only cost real checks.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface IDimensionKeysFilter {
    fun match(key: IDimensionKeys): Boolean
}

object AlwaysTrueDimensionKeysFilter : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean = true
}

object AlwaysFalseDimensionKeysFilter : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean = false
}

/**
 * Both filters must match; a null other means no restriction.
 */
infix fun IDimensionKeysFilter.and(other: IDimensionKeysFilter?): IDimensionKeysFilter = when {
    // Checked first, so a null or always-true right side returns the receiver unchanged.
    other == null || other === AlwaysTrueDimensionKeysFilter -> this
    this === AlwaysTrueDimensionKeysFilter -> other
    else -> AndDimensionKeysFilter(this, other)
}

private class AndDimensionKeysFilter(private val left: IDimensionKeysFilter, private val right: IDimensionKeysFilter) :
    IDimensionKeysFilter {
    /**
     * Short-circuits: right is skipped once left fails.
     */
    override fun match(key: IDimensionKeys): Boolean = left.match(key) && right.match(key)
}
