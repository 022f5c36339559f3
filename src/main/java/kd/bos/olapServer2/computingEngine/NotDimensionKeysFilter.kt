package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Matches exactly the keys the wrapped filter rejects.
 */
private class NotDimensionKeysFilter(val x: IDimensionKeysFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return !x.match(key)
    }
}
