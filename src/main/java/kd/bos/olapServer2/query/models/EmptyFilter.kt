/*
 * Filter that matches no key and has no children; asking for its children throws
 * NotSupportedException.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class EmptyFilter : Filter() {
    override val hasChildren: Boolean get() = false
    override val children: Iterable<Filter> get() = throw NotSupportedException()

    override fun toString(): String = "empty"

    override fun match(key: IDimensionKeys) = false
}
