/*
 * Intersects sets of cells. Each scope becomes an array of allowed member positions per dimension
 * position, where null leaves the dimension free, and the two arrays are intersected dimension by
 * dimension. The result is an empty scope as soon as one dimension allows no member.
 */
package kd.bos.olapServer2.computingEngine

/**
 * A set of cells of one cube.
 */
interface IDimensionFilterCollection {
    val isEmptyScope: Boolean
}

/**
 * The cells in both scopes.
 */
infix fun IDimensionFilterCollection.and(other: IDimensionFilterCollection): IDimensionFilterCollection =
    ScopeIntersection.of(this).intersect(ScopeIntersection.of(other))

/**
 * Allowed member positions per dimension position, null when the dimension is free.
 */
private class ScopeIntersection(val members: Array<Set<Int>?>) : IDimensionFilterCollection {
    override val isEmptyScope: Boolean get() = members.any { it != null && it.isEmpty() }

    fun intersect(other: ScopeIntersection): ScopeIntersection {
        // Dimensions that the shorter scope lacks count as free; e.g. sizes 2 and 3 give 3
        // entries, the last taken from the longer scope.
        val size = maxOf(members.size, other.members.size)
        return ScopeIntersection(Array(size) { i ->
            val a = members.getOrNull(i)
            val b = other.members.getOrNull(i)
            // A free dimension meeting a set gives the set, and two sets meet in their common
            // positions; e.g. {1,2} and {2,3} give {2}.
            if (a == null) b else if (b == null) a else a intersect b
        })
    }

    companion object {
        /**
         * For OverrideData, -1 frees a dimension, -2 allows nothing and any other value pins one
         * position; any other scope type throws IllegalArgumentException.
         */
        fun of(scope: IDimensionFilterCollection): ScopeIntersection = when (scope) {
            is ScopeIntersection -> scope
            is OverrideData -> ScopeIntersection(Array(scope.count) { i ->
                when (val v = scope[i]) {
                    -1 -> null
                    -2 -> emptySet()
                    else -> setOf(v)
                }
            })
            is DimensionFilterCollection -> {
                val array = arrayOfNulls<Set<Int>>(scope.dimensions.count)
                for (filter in scope) {
                    // Dimensions without a filter stay null and so remain free.
                    array[filter.dimension.position] = filter.members.mapTo(HashSet()) { it.position }
                }
                ScopeIntersection(array)
            }
            else -> throw IllegalArgumentException(scope.javaClass.name)
        }
    }
}
