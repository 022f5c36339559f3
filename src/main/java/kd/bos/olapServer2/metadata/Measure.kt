package kd.bos.olapServer2.metadata

import java.util.UUID

/**
 * A measure of a cube; its position is its index in cube.measures and in the measure values of a row.
 */
class Measure internal constructor(
    override val name: String,
    val globalID: UUID,
    val position: Int,
    val dataType: OlapDataTypes
) : IMetadataItem {
    override fun toString(): String = name
}
