/*
 * Holds a dimension's members in fixed-number order, keeping deleted members in place so that
 * fixed numbers stay stable while they are hidden from normal access. The constructor checks that
 * each member sits at its originalFixedNumber and counts undeleted members into realCount. It also
 * indexes undeleted members by globalID and fails on a duplicate ID. Index access, iteration,
 * names and UUID lookup see only undeleted members, while getMemberByFixedNumber and
 * iteratorWithDeleted also reach deleted ones.
 */
package kd.bos.olapServer2.metadata

import java.util.HashMap
import java.util.UUID
import kd.bos.olapServer2.tools.Res

class MemberCollection internal constructor(members: Array<Member>, private val parent: Dimension) :
        ArrayMetadataCollection<Member>(members, buildNamedMap(members))
{
    /**
     * 实际Member个数
     */
    val realCount: Int
    /**
     * This map is filled in init through the filtering iterator, so deleted members' UUIDs are
     * absent: get(uuid) throws for them and tryGet returns null.
     */
    private val uuid2MemberMap = HashMap<UUID, Member>()

    init {
        var undeleted = 0

        // For example, three members with the middle one deleted must carry fixed numbers 0, 1 and
        // 2, and they give realCount 2.
        for (i in members.indices) {
            val member = members[i]
            if (member.originalFixedNumber != i) {
                throw IllegalArgumentException("member[$i].originalFixedNumber = ${member.originalFixedNumber}")
            }
            if (!member.isDeleted) {
                ++undeleted
            }
        }
        realCount = undeleted

        val duplicatedMembers = ArrayList<Member>()
        // 在构造函数中asSequence的用法是安全的
        for (member in this) {
            if (uuid2MemberMap.put(member.globalID, member) != null) {
                duplicatedMembers.add(member)
            }
        }

        if (duplicatedMembers.isNotEmpty()) {
            // Only the first duplicate found is reported.
            val duplicatedMember = duplicatedMembers.first()
            throw Res.getRuntimeException(
                    Res.MemberCollectionException_1,
                    duplicatedMember.name,
                    duplicatedMember.globalID)
        }
    }

    companion object {
        private fun buildNamedMap(members: Array<Member>): NamedMap<Member> {
            val namedMap = NamedMap<Member>(members.size)
            for (member in members) {
                // 已删除的Member不放入NamedMap
                if (!member.isDeleted) {
                    namedMap.add(member)
                }
            }
            return namedMap
        }
    }

    /**
     * 获得下一个可用位置, 即成员固定编号的上界
     */
    val nextUnusedPosition: Int get() = super.count

    @Deprecated("语义不明确", ReplaceWith("realCount or nextUnusedPosition"))
    final override val count: Int
        get() = super.count

    /**
     * 已删除的成员不允许按索引访问
     */
    override fun get(index: Int): Member {
        val member = super.get(index)
        if (member.isDeleted) {
            throw RuntimeException("Accidental access to deleted member: ${member.name}[${member.originalFixedNumber}]. ")
        }
        return member
    }

    /**
     * 根据固定编号获取对应的Member, 包括已删除成员与未删除成员
     */
    fun getMemberByFixedNumber(fixedNumber: Int): Member {
        // This calls the base get directly, bypassing the deleted-member check in the override
        // above.
        return super.get(fixedNumber)
    }

    operator fun get(uuid: UUID): Member {
        return uuid2MemberMap[uuid] ?: throw Res.getRuntimeException(Res.MemberCollectionException_2, uuid)
    }

    fun tryGet(uuid: UUID): Member? {
        return uuid2MemberMap[uuid]
    }

    override fun getParentName(): String {
        return "Dimension[${parent.name}]"
    }

    /**
     * 获得包含所有Member的迭代器, 包括已被删除的Member
     * @return 包含已被删除掉的Member
     */
    fun iteratorWithDeleted(): Iterator<Member> {
        return elements.iterator()
    }

    /**
     * 获得不包含所有被删除Member的迭代器, 不包括已被删除的Member
     */
    override fun iterator(): Iterator<Member> {
        return elements.asSequence()
            .filterNot { it.isDeleted }
            .iterator()
    }

    override fun getNames(): Iterator<String> {
        return elements.asSequence()
            .filterNot { it.isDeleted }
            .map { it.name }
            .iterator()
    }
}
