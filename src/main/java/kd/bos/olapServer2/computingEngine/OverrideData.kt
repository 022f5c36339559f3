package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.DimensionCollection

/**
 * A cell scope: one slot per dimension holding a member position, -1 when the dimension is free.
 */
abstract class OverrideData : IDimensionFilterCollection {
    abstract val dimensions: DimensionCollection
    abstract val count: Int
    abstract operator fun get(dimensionIndex: Int): Int
    abstract val overrideCount: Int
    abstract fun createOverrideDimensionGroup(): OverrideDimensionGroup

    override fun toString(): String =
        (0 until count).filter { get(it) >= 0 }.joinToString(",") { i ->
            val dim = dimensions[i]
            dim.name + SplitChar + dim.members.getMemberByFixedNumber(get(i)).name
        }

    companion object {
        const val SplitChar = '.'

        /**
         * "member" gives [member]; "dimension.member" gives [dimension, member].
         */
        fun parseSplitData(token: String): List<String> {
            val text = token.trim()
            val index = text.indexOf(SplitChar)
            return if (index < 0) listOf(text)
            else listOf(text.substring(0, index).trim(), text.substring(index + 1).trim())
        }
    }
}

/**
 * Fixes exactly one dimension; equal to an OverrideMultiData fixing the same member only.
 */
class OverrideSingleData(
    override val dimensions: DimensionCollection,
    private val dimIndex: Int,
    private val memberPosition: Int
) : OverrideData() {
    override val count: Int get() = dimensions.count

    override fun get(dimensionIndex: Int): Int = if (dimensionIndex == dimIndex) memberPosition else -1

    override val overrideCount: Int get() = 1

    override val isEmptyScope: Boolean get() = memberPosition == -2

    override fun createOverrideDimensionGroup(): OverrideDimensionGroup = OverrideDimensionGroup(intArrayOf(dimIndex))

    override fun equals(other: Any?): Boolean = when (other) {
        is OverrideSingleData -> other.dimIndex == dimIndex && other.memberPosition == memberPosition && other.count == count
        is OverrideMultiData -> other == this
        else -> false
    }

    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + count
        result = 31 * result + dimIndex
        result = 31 * result + memberPosition
        return result
    }
}

/**
 * Override data on a linked cube; positions are taken from that cube's metadata.
 */
open class OverrideOtherCubeData(
    val cubeId: Int,
    val cubeName: String,
    dimensions: DimensionCollection,
    overrideArray: IntArray,
    overrideCount: Int,
    open val joinMode: JoinMode
) : OverrideMultiData(dimensions, overrideArray, overrideCount) {
    override fun toString(): String = "$cubeName(${super.toString()})"
}

/**
 * The fixed dimensions of an override, compared by content.
 */
class OverrideDimensionGroup(val overrideDimensionIndexes: IntArray) {
    val overrideCount: Int get() = overrideDimensionIndexes.size

    override fun equals(other: Any?): Boolean =
        other is OverrideDimensionGroup && overrideDimensionIndexes.contentEquals(other.overrideDimensionIndexes)

    override fun hashCode(): Int = overrideDimensionIndexes.contentHashCode()
}

/**
 * A map key made of the first count ints of data; it may be changed in place for lookups.
 */
class IntArrayKey(val data: IntArray, var count: Int) {
    constructor(data: IntArray) : this(data, data.size)

    override fun equals(other: Any?): Boolean {
        if (other !is IntArrayKey || other.count != count) return false
        for (i in 0 until count) {
            if (data[i] != other.data[i]) return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = 1
        for (i in 0 until count) result = 31 * result + data[i]
        return result
    }

    companion object {
        /**
         * The members of data on the group's dimensions, in the group's order.
         */
        fun create(data: OverrideData, group: OverrideDimensionGroup): IntArrayKey {
            val indexes = group.overrideDimensionIndexes
            return IntArrayKey(IntArray(indexes.size) { data[indexes[it]] })
        }
    }
}
