package kd.bos.olapServer2.metadata

import java.util.UUID

/**
 * A member of a dimension. Its position is its fixed number, the int stored in row keys; position 0
 * is the default member.
 */
class Member internal constructor(
    override val name: String,
    val globalID: UUID,
    val originalFixedNumber: Int,
    val isDeleted: Boolean,
    val storageType: MemberStorageTypes
) : IMetadataItem {
    val position: Int
        get() = originalFixedNumber

    override fun toString(): String = name
}
