/*
 * The single partition of an unpartitioned cube; it has no partition dimensions, so asking it for
 * a fixed member always throws.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException

object EmptyPartitionItem : IPartitionItem {
    override val position: Int
        get() = -1

    override val key: String
        get() = ""

    override fun getFixedMember(dimension: Dimension): Member = throw NotSupportedException()
}
