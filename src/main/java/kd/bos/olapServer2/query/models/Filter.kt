/*
 * Base class for dimension-key filters kept as a tree in which each filter has at most one parent
 * and freezing spreads from a node to all its descendants. The `and`/`or` operators flatten
 * operands that are already containers of the requested kind, so chains like `a and b and c`
 * become one container rather than nested ones.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter

abstract class Filter(private var _isFrozen: Boolean = false) : IDimensionKeysFilter {

    private var _parent: Filter? = null
    val parent get() = _parent

    protected fun assignParent(child: Filter) {
        // A filter may sit under only one parent, and the container must already report children,
        // so a container adds the child first and links it afterwards.
        require(child._parent == null) { "$child has a parent." }
        require(this.hasChildren) { "$this must add me before." }
        child._parent = this
    }

    protected fun removeParent(child: Filter) {
        assert(child.parent == this) { "$child not in my children." }
        child._parent = null
    }

    abstract val hasChildren: Boolean

    abstract val children: Iterable<Filter>

    /**
     * Freezing is one-way and recursive; the flag check skips subtrees that are already frozen.
     */
    open fun freeze() {
        if (!this._isFrozen) {
            this._isFrozen = true

            if (hasChildren) {
                for (child in children) child.freeze()
            }
        }
    }

    fun isFrozen() = _isFrozen
    protected fun checkIsFrozen() {
        require(!isFrozen()) { "$this is isFrozen." }
    }


    infix fun and(filter: Filter): Filter =
            join(filter, AndFilter())


    infix fun or(filter: Filter): Filter =
            join(filter, OrFilter())


    private inline fun <reified T : ContainerFilter> join(filter: Filter, result: T): Filter {
        val thisFilters = childrenToList<T>(this)
        val thatFilters = childrenToList<T>(filter)

        // If exactly one filter survives flattening, it is returned directly and the fresh
        // container is dropped; e.g. an empty AndFilter `and x` returns x.
        if (thisFilters.size + thatFilters.size == 1) {
            return if (thisFilters.size == 1) thisFilters[0] else thatFilters[0]
        }

        // Children keep their order, this side's first, then the argument's.
        for (element in thisFilters) result.add(element)
        for (element in thatFilters) result.add(element)
        return result
    }


    // A container of type T hands over its children and is emptied; any other filter stands for itself.
    private inline fun <reified T : ContainerFilter> childrenToList(filter: Filter): List<Filter> = when {
        filter is T -> {
            val list = mutableListOf<Filter>()

            if (filter.hasChildren) {
                for (element in filter.children) list += element
                filter.clear()
            }

            list
        }
        else -> listOf(filter)
    }
}
