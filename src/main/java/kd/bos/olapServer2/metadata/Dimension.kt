package kd.bos.olapServer2.metadata

import java.util.UUID

/**
 * A dimension of a cube; its position is its index in cube.dimensions and in the row keys.
 */
class Dimension internal constructor(
    override val name: String,
    val globalID: UUID,
    val position: Int,
    members: Array<Member>
) : IMetadataItem {
    val members: MemberCollection = MemberCollection(members, this)

    override fun toString(): String = name
}
