/*
 * Boolean set over integer combination indexes; and and or return results without changing either
 * operand. The two singletons act as identity and absorbing elements, and BitSetMatchBitmap defers
 * to them when the other side is one of them.
 */
package kd.bos.olapServer2.query.match

import java.util.BitSet

/**
 * The set of partition member combinations (bit indexes, see MatchBitmapFactory) that a filter
 * can match. Full and Empty stand for every and no combination.
 */
abstract class AbstractMatchBitmap {
    abstract operator fun get(index: Int): Boolean
    abstract fun and(other: AbstractMatchBitmap): AbstractMatchBitmap
    abstract fun or(other: AbstractMatchBitmap): AbstractMatchBitmap

    companion object {
        /**
         * Full is the identity for and and absorbs or: Full and x is x, while Full or x is Full.
         */
        val FullBitmap: AbstractMatchBitmap = object : AbstractMatchBitmap() {
            override fun get(index: Int) = true
            override fun and(other: AbstractMatchBitmap) = other
            override fun or(other: AbstractMatchBitmap) = this
        }

        /**
         * Empty absorbs and and is the identity for or.
         */
        val EmptyBitmap: AbstractMatchBitmap = object : AbstractMatchBitmap() {
            override fun get(index: Int) = false
            override fun and(other: AbstractMatchBitmap) = this
            override fun or(other: AbstractMatchBitmap) = other
        }

        fun create(bitSet: BitSet): AbstractMatchBitmap = BitSetMatchBitmap(bitSet)
    }

    private class BitSetMatchBitmap(private val bitSet: BitSet) : AbstractMatchBitmap() {
        override fun get(index: Int) = bitSet.get(index)

        /**
         * Two BitSets are combined on a clone, so neither input changes. With a singleton on the
         * other side the call is turned around: bits and Full returns these same bits, and bits
         * and Empty returns Empty.
         */
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap = when (other) {
            is BitSetMatchBitmap -> BitSetMatchBitmap((bitSet.clone() as BitSet).also { it.and(other.bitSet) })
            else -> other.and(this)
        }

        /**
         * The same pattern holds for or: bits or Full is Full, and bits or Empty returns these
         * bits unchanged.
         */
        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap = when (other) {
            is BitSetMatchBitmap -> BitSetMatchBitmap((bitSet.clone() as BitSet).also { it.or(other.bitSet) })
            else -> other.or(this)
        }
    }
}
