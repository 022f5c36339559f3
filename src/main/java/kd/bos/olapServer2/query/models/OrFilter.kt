/*
 * Matches a key when any child matches, checking in order and stopping at the first hit; with no
 * children it returns false.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

class OrFilter : ContainerFilter() {
    override val keyword get() = "or"

    override fun match(key: IDimensionKeys): Boolean {
        for (filter in children) {
            if (filter.match(key)) return true
        }
        return false
    }
}
