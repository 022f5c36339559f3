/*
 * Copies the current member positions of dimension select fields into row-key arrays, one slot per
 * cube dimension. The companion finds the dimensions that an AND filter pins to a single member.
 * initCache writes those positions once into every cached row key, and a reader built with the
 * same array then refreshes only the remaining slots through optimizedFill. fill and read write
 * every slot.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.util.Arrays
import java.util.stream.IntStream

import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.storages.SimpleRowKey

internal class RowKeyReader {
    /**
     * Indexes of the fields that optimizedFill updates: all of them, or only those whose
     * oneMemberDimensions entry is negative.
     */
    private val validFieldIndexes: IntArray
    private val cube: Cube

    fun getCube(): Cube {
        return cube
    }

    private val fields: Array<IDimensionSelectField>

    constructor(cube: Cube, fields: Array<IDimensionSelectField>, oneMemberDimensions: IntArray?) {

        // fields must follow the cube's dimension order
        for (i in fields.indices) {
            // Field i must have the same name as cube dimension i, so key slot i matches dimension
            // position i.
            require(
                fields[i].name == cube.dimensions[i].name
            )
        }
        this.cube = cube
        this.fields = fields
        // Example: oneMemberDimensions [-1, 3, -1] keeps indexes 0 and 2.
        validFieldIndexes =
            if (oneMemberDimensions == null) IntStream.range(0, fields.size).toArray() else IntStream.range(
                0,
                fields.size
            )
                .filter { i: Int -> oneMemberDimensions[i] < 0 }
                .toArray()
    }

    constructor(cube: Cube, fields: Array<IDimensionSelectField>) : this(cube, fields, null)

    fun read(): SimpleRowKey = SimpleRowKey(cube).also { fill(it.array) }

    fun fill(keys: IntArray) {
        require(keys.size == fields.size)
        for (i in keys.indices) {
            keys[i] = fields[i].current
        }
    }

    /**
     * No size check is made here, and slots of pinned dimensions are left untouched, so they must
     * already hold the values set by initCache.
     */
    fun optimizedFill(keys: IntArray) {
        for (i in validFieldIndexes) {
            keys[i] = fields[i].current
        }
    }

    companion object {
        fun getOneMembersArray(cube: Cube, filter: Filter?): IntArray? {
            // Only a top-level AND filter is examined; any other filter, or null, gives null.
            if (filter is AndFilter) {
                var result = IntArray(cube.dimensions.count)
                // -1 marks a dimension that is not pinned to one member.
                Arrays.fill(result, -1)
                for (item in filter.children) {
                    if (item is DimensionFilter) {
                        val onlyOneMember = item.onlyOneMember()
                        if (onlyOneMember != null) {
                            // Indexed by dimension position and holding the member's position; a
                            // later child for the same dimension overwrites an earlier one.
                            result[item.dimension.position] = onlyOneMember.position
                        }
                    } else {
                        // Any child that is not a dimension filter makes the whole result null, so
                        // every slot is then filled per row.
                        return null
                    }
                }
                return result
            }
            return null
        }

        fun initCache(
            oneMemberDimensions: IntArray?,
            rowsCache: Array<MutableKeyValueEntry<SimpleRowKey, Any?>>
        ) {
            // A null array means nothing is preset.
            if (oneMemberDimensions != null) {
                for (i in oneMemberDimensions.indices) {
                    val oneMember = oneMemberDimensions[i]
                    if (oneMember >= 0) {
                        for (row in rowsCache) {
                            row.key.array[i] = oneMember
                        }
                    }
                }
            }
        }
    }
}
