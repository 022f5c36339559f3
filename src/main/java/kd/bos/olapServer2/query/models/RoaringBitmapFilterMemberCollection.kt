/*
 * Holds a set of members as a roaring bitmap of their positions, and turns positions back into
 * members through the given MemberCollection when iterating. Every mutator checks the frozen flag
 * first, so after freeze the set is read-only. Then clone returns the same frozen instance, while
 * cloneWithoutFrozen copies the bitmap into a new mutable set. Bulk operations take a
 * bitmap-to-bitmap path when the other collection is also this type.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import org.roaringbitmap.PeekableIntIterator
import org.roaringbitmap.RoaringBitmap

class RoaringBitmapFilterMemberCollection private constructor(
        private val _bitSet: RoaringBitmap,
        private val members: MemberCollection,
        private var _isFrozen: Boolean) : MutableCollection<Member> {
    constructor(members: MemberCollection) : this(RoaringBitmap(), members, false)

    /**
     * Counts set bits, so two members with the same position count once.
     */
    override val size
        get() = _bitSet.cardinality

    /**
     * The position is the bit index, and iteration maps each index back through the members
     * collection.
     */
    private fun memberToIndex(element: Member): Int {
        return element.position
    }

    override fun contains(element: Member) = _bitSet.contains(memberToIndex(element))

    override fun containsAll(elements: Collection<Member>): Boolean {
        if (elements is RoaringBitmapFilterMemberCollection)
            return _bitSet.contains(elements._bitSet)
        else {
            for (e in elements) {
                if (!_bitSet.contains(memberToIndex(e))) return false
            }
            return true
        }
    }

    override fun isEmpty() = _bitSet.isEmpty

    /**
     * Returns true even when the bit was already set; remove, removeAll and retainAll likewise
     * return true whatever changed.
     */
    override fun add(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.add(memberToIndex(element))
        return true
    }

    override fun addAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is RoaringBitmapFilterMemberCollection) {
            return if (!elements.isEmpty()) {
                val first = elements._bitSet.first()
                val last = elements._bitSet.last()
                // A one-element source is added as a single bit instead of a whole-bitmap `or`;
                // e.g. a source holding only 7 has first == last == 7.
                if (first == last) {
                    _bitSet.add(first)
                } else {
                    _bitSet.or(elements._bitSet)
                }
                true
            } else {
                false
            }
        } else {
            for (e in elements) {
                _bitSet.add(memberToIndex(e))
            }
            return true
        }
    }

    override fun clear() {
        checkIsFrozen()
        _bitSet.clear()
    }

    fun freeze() {
        if (!this._isFrozen) {
            this._isFrozen = true
        }
    }

    fun isFrozen() = _isFrozen

    private fun checkIsFrozen() {
        require(!isFrozen()) { "$this is isFrozen." }
    }

    fun clone() = clone(isFrozen())

    fun cloneWithoutFrozen() = clone(false)

    private fun clone(newFilterIsFrozen: Boolean): RoaringBitmapFilterMemberCollection {

        // A frozen set can't change, so a frozen clone is the instance itself; requesting a frozen
        // clone of an unfrozen set fails the require.
        return if (newFilterIsFrozen) {
            require(isFrozen())
            this
        } else {
            RoaringBitmapFilterMemberCollection(_bitSet.clone(), members, false)
        }
    }

    override fun iterator(): MutableIterator<Member> = Itr(this._bitSet, members)

    override fun remove(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.remove(memberToIndex(element))
        return true
    }

    override fun removeAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is RoaringBitmapFilterMemberCollection) {
            _bitSet.andNot(elements._bitSet)
        } else {
            for (e in elements) {
                _bitSet.remove(memberToIndex(e))
            }
        }
        return true
    }

    override fun retainAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is RoaringBitmapFilterMemberCollection) {
            _bitSet.and(elements._bitSet)
        } else {
            // Collects the other collection's positions into a temporary bitmap so the
            // intersection is one `and`; e.g. positions {1,2,5} retaining members at [2,9] leave
            // {2}.
            val bitmap = RoaringBitmap()
            for (e in elements) {
                bitmap.add(memberToIndex(e))
            }
            _bitSet.and(bitmap)
        }
        return true
    }

    override fun toString(): String {
        // Sized for the braces plus one character per member; longer names just grow the builder.
        val b = StringBuilder(_bitSet.cardinality + 2)
        b.append('{')
        val it = this.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // The builder holds only `{` before the first name, so a comma precedes every later
            // name.
            if (b.length > 1) b.append(",")
            b.append(e.name)
        }
        b.append('}')
        return b.toString()
    }

    /**
     * Walks set bits in ascending position order. Removal throws, so the set can't change through
     * its iterator.
     */
    private class Itr(bitSet: RoaringBitmap, private val members: MemberCollection) : MutableIterator<Member> {
        private val proxy: PeekableIntIterator = bitSet.intIterator
        override fun hasNext() = proxy.hasNext()
        override fun next(): Member {
            val i = proxy.next()
            return members[i]
        }

        override fun remove() {
            throw NotSupportedException()
        }
    }
}
