package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter

/**
 * The valid-data rules of a cube; validFilter matches the keys of valid rows. No metadata command
 * defines rules, so every cube has the empty collection, whose filter is the always-true singleton.
 */
class ValidDataRuleCollection private constructor(val count: Int, val validFilter: IDimensionKeysFilter) {
    companion object {
        val Empty = ValidDataRuleCollection(0, AlwaysTrueDimensionKeysFilter)
    }
}
