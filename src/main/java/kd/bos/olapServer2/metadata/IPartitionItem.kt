/*
 * Describes a partition by its position and key, and gives its fixed member for each dimension.
 */
package kd.bos.olapServer2.metadata

interface IPartitionItem {

    val position: Int

    val key: String

    fun getFixedMember(dimension: Dimension): Member
}
