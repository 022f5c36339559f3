/*
 * Builds one row of a cube in place. The setters write member positions and measure values into
 * two arrays, and keys and values are read-only views over those same arrays. A consumer holding
 * the views therefore sees every later set.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member

/**
 * A reusable row: one member position per dimension and one value per measure, in the cube's
 * order. Measures that were not set are undefined.
 */
class InputRow(private val cube: Cube) {
    /**
     * All positions start at 0, so a dimension that is never set refers to member position 0.
     */
    private val _keys = IntArray(cube.dimensions.count)
    private val _values = Array<Any?>(cube.measures.count) { undefined }

    val keys: IDimensionKeys = object : IDimensionKeys {
        override fun get(dimensionIndex: Int): Int = _keys[dimensionIndex]

        override val count: Int
            get() = _keys.size

        // Returns the backing array itself, so writes through it change the row.
        override val array: IntArray
            get() = _keys
    }

    val values: IMeasureValues = object : IMeasureValues {
        override fun get(measureIndex: Int): Any? = _values[measureIndex]

        override val count: Int
            get() = _values.size
    }

    fun setDimensionValue(dimName: String, memberName: String) {
        val dimension = cube.dimensions[dimName]
        setDimensionValue(dimension, dimension.members[memberName])
    }

    fun setDimensionValue(dimension: Dimension, member: Member) {
        // Positions from the metadata objects are used directly as array indexes.
        _keys[dimension.position] = member.position
    }

    fun setDimensionValue(dimensionIndex: Int, memberPosition: Int) {
        _keys[dimensionIndex] = memberPosition
    }

    fun setMeasureValue(measure: Measure, value: Any?) {
        _values[measure.position] = value
    }

    fun setMeasureValue(measureIndex: Int, value: Any?) {
        _values[measureIndex] = value
    }

    override fun toString(): String {
        val dimensions = cube.dimensions
        val measures = cube.measures
        val keys = (0 until dimensions.count).joinToString(",") {
            val dimension = dimensions[it]
            dimension.name + ":" + (dimension.members.getMemberByFixedNumber(_keys[it]).name)
        }
        val values = (0 until measures.count).joinToString(",") { measures[it].name + ":" + _values[it] }
        // For two dimensions and one measure this gives text like [D1:a,D2:b][M1:5].
        return "[$keys][$values]"
    }
}
