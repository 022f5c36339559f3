/*
 * A filter that matches exactly the keys its wrapped filter rejects.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

private class NotDimensionKeysFilter(val filter: IDimensionKeysFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return !filter.match(key)
    }
}
