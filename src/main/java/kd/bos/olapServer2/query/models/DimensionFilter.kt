/*
 * Restricts one dimension to a set of members: a key matches when its member at that dimension's
 * position is in members. Freezing extends to the member collection, and cloning either shares a
 * frozen collection or copies it into an unfrozen one.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class DimensionFilter private constructor(val dimension: Dimension, members: MutableCollection<Member>, isFrozen: Boolean) : Filter(isFrozen)
{
    /**
     * Starts unfrozen and empty, with a bitset-backed collection below 4096 member positions and a
     * roaring-bitmap-backed one from there up.
     */
    constructor(dimension: Dimension) : this(
            dimension,
            if (dimension.members.nextUnusedPosition < 4096) BitSetFilterMemberCollection(dimension.members)
            else RoaringBitmapFilterMemberCollection(dimension.members),
            false)

    /**
     * Wraps the given collection as is and marks the filter frozen.
     */
    constructor(dimension: Dimension, members: MutableCollection<Member>) : this(dimension, members, true)

    override val hasChildren: Boolean get() = false
    override val children: Iterable<Filter> get() = throw NotSupportedException()

    val members: MutableCollection<Member> = members

    override fun freeze()
    {
        if (isFrozen()) return
        super.freeze()

        // Only the two built-in collection types can be frozen; any other type throws
        // NotSupportedException.
        when (this.members)
        {
            is BitSetFilterMemberCollection -> this.members.freeze()
            is RoaringBitmapFilterMemberCollection -> this.members.freeze()
            else -> throw NotSupportedException()
        }
    }

    /**
     * A frozen filter's clone is frozen and shares this member collection; an unfrozen filter's
     * clone gets its own copy.
     */
    fun clone(): DimensionFilter = clone(isFrozen())

    fun cloneWithoutFrozen(): DimensionFilter = clone(false)

    private fun clone(newFilterIsFrozen: Boolean): DimensionFilter
    {
        return if (newFilterIsFrozen)
        {
            require(isFrozen())
            DimensionFilter(this.dimension, this.members, true)
        }
        else
        {
            DimensionFilter(this.dimension, when (this.members)
            {
                is BitSetFilterMemberCollection -> this.members.cloneWithoutFrozen()
                is RoaringBitmapFilterMemberCollection -> this.members.cloneWithoutFrozen()
                else -> throw NotSupportedException()
            }, false)
        }
    }

    /**
     * Prints as the dimension name, then in, then bracketed comma-separated member names.
     */
    override fun toString(): String = this.dimension.name + " in " + '[' + toTypedArray().joinToString { it.name } + ']'

    fun toTypedArray(): Array<Member> = this.members.toTypedArray()

    override fun match(key: IDimensionKeys): Boolean
    {
        // The key holds a member position per dimension, indexed by dimension position, which is
        // resolved to a Member before the lookup.
        val member = this.dimension.members[key[this.dimension.position]]

        return this.members.contains(member)
    }

    /**
     * Returns the member only when exactly one is present; null when there are none or several.
     */
    fun onlyOneMember(): Member?
    {
        val itr = this.members.iterator()

        return if (itr.hasNext())
        {
            val first = itr.next()

            if (itr.hasNext()) null
            else first
        }
        else null
    }
}
