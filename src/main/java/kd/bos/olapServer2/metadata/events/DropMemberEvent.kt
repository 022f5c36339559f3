package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * Members dropped from a dimension (of the old metadata). Unless allowed, members still held by rows
 * cannot be dropped; when allowed, hasReference tells such rows were found.
 */
class DropMemberEvent(
    val dimension: Dimension,
    val dropMembers: Array<Member>,
    val isPartitionDimension: Boolean,
    val allowDropMemberWhenRowReferenced: Boolean
) : MetadataEvent() {
    var hasReference: Boolean = false
        private set

    fun markHasReference() {
        hasReference = true
    }
}
