/*
 * Describes an override as one int per dimension: -1 means no override for that dimension, other
 * values are member positions, and -2 marks an empty scope. The secondary constructor works out
 * the override count from the array, while the primary one uses the count it is given. Equality
 * and hashing treat a one-override array like OverrideSingleData by using the dimension and value
 * it sets.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.DimensionCollection

open class OverrideMultiData(
    override val dimensions: DimensionCollection,
    private val overrideArray: IntArray,
    override val overrideCount: Int
) :
    OverrideData() {
    constructor(dimensions: DimensionCollection, overrideArray: IntArray) : this(
        dimensions,
        overrideArray,
        getOverrideCount(overrideArray)
    )

    override val count: Int
        get() = overrideArray.size

    override operator fun get(dimensionIndex: Int): Int {
        return overrideArray[dimensionIndex]
    }

    override fun createOverrideDimensionGroup(): OverrideDimensionGroup {
        var index = 0
        // The array is sized by overrideCount, so that count must equal the number of slots that
        // are not -1. For example, [-1, 3, -1, 0] gives [1, 3].
        val overrideDimIndexes = IntArray(overrideCount)

        for (i in 0..<overrideArray.size) {
            if (overrideArray[i] != -1) overrideDimIndexes[index++] = i
        }

        return OverrideDimensionGroup(overrideDimIndexes)
    }

    override val isEmptyScope: Boolean
        get() = overrideArray.contains(-2)

    override fun equals(other: Any?): Boolean {
        if (other == null) return false

        if (other is OverrideMultiData) {
            return overrideArray.contentEquals(other.overrideArray)
        } else if (other is OverrideSingleData) {
            // With one override, this takes its (dimension, value) pair and compares the value
            // with what the single-data object holds at that dimension.
            if (this.overrideCount == 1) {
                val singleDimensionIndex: Pair<Int, Int> = getSingleDimensionIndex(this.overrideArray)
                val overrideDimensionIndex = singleDimensionIndex.first
                val newValue: Int = singleDimensionIndex.second

                return newValue == other.get(overrideDimensionIndex)
            }
        }

        return false
    }

    override fun hashCode(): Int {
        var result = 1

        // For example, a size of 3 with value 5 at index 1 hashes to ((31+3)*31+1)*31+5 = 32710.
        if (this.overrideCount == 1) {
            val singleDimensionIndex: Pair<Int, Int> = getSingleDimensionIndex(overrideArray)
            val overrideDimensionIndex = singleDimensionIndex.first
            val newValue: Int = singleDimensionIndex.second

            result = 31 * result + overrideArray.size
            result = 31 * result + overrideDimensionIndex
            result = 31 * result + newValue
        } else {
            var i = 0
            val count = overrideArray.size
            while (i < count) {
                result = 31 * result + i
                result = 31 * result + overrideArray[i]
                i++
            }
        }

        return result
    }

    companion object {
        fun equals(left: OverrideData, right: OverrideData): Boolean {
            // Linked-cube overrides are equal only when their cube ids match and their arrays have
            // the same content. A linked-cube override paired with any other kind is never equal,
            // and all other pairs fall back to ==.
            if (left is OverrideOtherCubeData && right is OverrideOtherCubeData) {
                val leftArray: IntArray = (left as OverrideMultiData).overrideArray
                val rightArray: IntArray = (right as OverrideMultiData).overrideArray

                if (left.cubeId == right.cubeId) {
                    return leftArray.contentEquals(rightArray)
                }

                return false
            } else if (left is OverrideOtherCubeData || right is OverrideOtherCubeData) {
                return false
            } else {
                return left == right
            }
        }

        /**
         * Counts every slot other than -1, so -2 slots also count as overrides.
         */
        private fun getOverrideCount(overrideArray: IntArray): Int {
            var count = 0
            val size = overrideArray.size
            var i = 0
            while (i < size) {
                if (overrideArray[i] != -1) count++
                i++
            }
            return count
        }

        @JvmStatic
        protected fun getSingleDimensionIndex(overrideArray: IntArray): Pair<Int, Int> {
            val count = overrideArray.size
            for (i in 0..<count) {
                val v = overrideArray[i]
                if (v != -1) {
                    return Pair(i, v)
                }
            }
            throw NotSupportedException()
        }
    }
}
