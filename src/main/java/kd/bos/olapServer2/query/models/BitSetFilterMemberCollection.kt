/*
 * A mutable set of Member values held as a BitSet indexed by Member.position; iteration resolves
 * positions back to members through the MemberCollection. Bulk operations take a whole-BitSet path
 * when the other collection is the same type, and otherwise loop over members one by one. freeze
 * makes every mutator fail through require. clone shares a frozen instance instead of copying it,
 * while cloneWithoutFrozen always yields a separate, writable copy.
 */
package kd.bos.olapServer2.query.models

import java.util.BitSet

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection

/**
 * The BitSet twin of RoaringBitmapFilterMemberCollection, for dimensions with few positions: a
 * set of members held as bits at each Member.position.
 */
class BitSetFilterMemberCollection private constructor(
        private val _bitSet: BitSet,
        private val members: MemberCollection,
        private var _isFrozen: Boolean) : MutableCollection<Member> {
    /**
     * The BitSet is presized to nextUnusedPosition bits; a BitSet grows on set, so higher
     * positions still fit.
     */
    constructor(members: MemberCollection) : this(BitSet(members.nextUnusedPosition), members, false)

    /**
     * Counts the set bits on every call.
     */
    override val size
        get() = _bitSet.cardinality()

    override fun contains(element: Member) = _bitSet.get(element.position)

    override fun containsAll(elements: Collection<Member>): Boolean {
        // For the same type, the set bits that are not also set here are members this set lacks.
        // For example, {1,4} minus {1,2,3} leaves {4}, so the result is false.
        if (elements is BitSetFilterMemberCollection) {
            val rest = elements._bitSet.clone() as BitSet
            rest.andNot(_bitSet)
            return rest.isEmpty
        }
        for (e in elements) {
            if (!_bitSet.get(e.position)) return false
        }
        return true
    }

    override fun isEmpty() = _bitSet.isEmpty

    /**
     * Setting a bit that is already set changes nothing, so adding a member that is already
     * present leaves the set as it was.
     */
    override fun add(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.set(element.position)
        return true
    }

    override fun addAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        // For the same type, ORs the whole BitSet in one step.
        if (elements is BitSetFilterMemberCollection) {
            _bitSet.or(elements._bitSet)
            return !elements.isEmpty()
        }
        for (e in elements) {
            _bitSet.set(e.position)
        }
        return true
    }

    override fun clear() {
        checkIsFrozen()
        _bitSet.clear()
    }

    /**
     * There is no unfreeze; the only way back to a writable set is cloneWithoutFrozen.
     */
    fun freeze() {
        this._isFrozen = true
    }

    fun isFrozen() = _isFrozen

    private fun checkIsFrozen() {
        // require throws IllegalArgumentException, so a write to a frozen set fails before any bit
        // changes.
        require(!isFrozen()) { "$this is isFrozen." }
    }

    /**
     * Keeps the frozen state: a frozen set returns itself, and an unfrozen one returns a writable
     * copy.
     */
    fun clone() = clone(isFrozen())

    fun cloneWithoutFrozen() = clone(false)

    private fun clone(newFilterIsFrozen: Boolean): BitSetFilterMemberCollection {
        // A frozen set cannot change, so it is shared rather than copied.
        return if (newFilterIsFrozen) {
            require(isFrozen())
            this
        } else {
            // The BitSet is copied but the MemberCollection is shared.
            BitSetFilterMemberCollection(_bitSet.clone() as BitSet, members, false)
        }
    }

    override fun iterator(): MutableIterator<Member> = Itr(this._bitSet, members)

    override fun remove(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.clear(element.position)
        return true
    }

    override fun removeAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is BitSetFilterMemberCollection) {
            // andNot clears every bit that is set in the other collection.
            _bitSet.andNot(elements._bitSet)
        } else {
            for (e in elements) {
                _bitSet.clear(e.position)
            }
        }
        return true
    }

    override fun retainAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is BitSetFilterMemberCollection) {
            _bitSet.and(elements._bitSet)
        } else {
            // A collection of another type is first turned into a BitSet of its positions, so one
            // and keeps only the shared bits; an empty input clears every bit.
            val bitmap = BitSet()
            for (e in elements) {
                bitmap.set(e.position)
            }
            _bitSet.and(bitmap)
        }
        return true
    }

    override fun toString(): String {
        // The capacity is only a starting size; the builder grows as names are added.
        val b = StringBuilder(_bitSet.cardinality() + 2)
        b.append('{')
        for (e in this) {
            // Before the first name only the opening brace is present, so a length above 1 means a
            // comma is needed.
            if (b.length > 1) b.append(",")
            b.append(e.name)
        }
        b.append('}')
        return b.toString()
    }

    /**
     * Yields members in ascending position order and does not support remove.
     */
    private class Itr(private val bitSet: BitSet, private val members: MemberCollection) : MutableIterator<Member> {
        /**
         * next holds the next set position, or -1 once nextSetBit finds no more.
         */
        private var next = bitSet.nextSetBit(0)
        override fun hasNext() = next >= 0
        override fun next(): Member {
            if (next < 0) throw NoSuchElementException()
            val i = next
            next = bitSet.nextSetBit(i + 1)
            // Positions are mapped back to members by indexing the MemberCollection.
            return members[i]
        }

        override fun remove() {
            throw NotSupportedException()
        }
    }
}
