/*
 * Base for and/or filters holding an ordered list of child filters. Each mutation first calls
 * checkIsFrozen, then keeps the child's parent link in step with the list.
 */
package kd.bos.olapServer2.query.models

import java.util.ArrayList

abstract class ContainerFilter : Filter() {
    private val _children = ArrayList<Filter>(2)

    fun add(child: Filter) {
        checkIsFrozen()

        _children.add(child)

        assignParent(child)
    }

    fun remove(child: Filter) {
        checkIsFrozen()

        _children.remove(child)

        removeParent(child)
    }

    fun clear() {
        checkIsFrozen()

        _children.forEach { removeParent(it) }

        _children.clear()
    }

    val size: Int get() = _children.size

    override val hasChildren: Boolean get() = _children.any()

    final override val children: Iterable<Filter> get() = _children

    abstract val keyword: String

    /**
     * Renders as keyword() when empty, keyword(child) for one child, and (a) keyword (b) for more.
     */
    override fun toString(): String = if (_children.isEmpty()) keyword + "()"
    else if (_children.size == 1) keyword + '(' + _children[0] + ')'
    else _children.joinToString(" $keyword ") { x -> "($x)" }
}
