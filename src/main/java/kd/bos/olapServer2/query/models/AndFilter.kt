/*
 * Container filter matching a key only when all children match; with no children, all returns
 * true, so any key matches.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

class AndFilter : ContainerFilter() {
    override val keyword: String get() = "and"

    override fun match(key: IDimensionKeys): Boolean = children.all { it.match(key) }
}
