/*
 * Leaf filter that matches every key; it has no children, and asking for them throws.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class FullFilter : Filter() {
    override val hasChildren get() = false
    override val children: Iterable<Filter> get() = throw NotSupportedException()
    override fun toString() = "full"
    override fun match(key: IDimensionKeys) = true
}
