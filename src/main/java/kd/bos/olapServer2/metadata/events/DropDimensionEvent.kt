package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.Dimension

/**
 * dimension is the dropped dimension, of the old metadata. A dimension whose rows hold any member but
 * the default one (position 0) cannot be dropped.
 */
class DropDimensionEvent(val dimension: Dimension) : MetadataEvent() {
    var onlyDefaultMember: Boolean = true
}
