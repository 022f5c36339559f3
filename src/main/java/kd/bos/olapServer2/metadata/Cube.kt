package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.JsonHelper

/**
 * The runtime (immutable) metadata of a cube, built from a CubeBuilder.
 */
class Cube internal constructor(
    override val name: String,
    val dimensions: DimensionCollection,
    val measures: MeasureCollection,
    val properties: PropertyValueCollection,
    val partition: ICubePartitionMetadata,
    val validDataRules: ValidDataRuleCollection
) : IMetadataItem {
    val enabledPartition: Boolean
        get() = partition !is EmptyCubePartitionMetadata

    private val partitionCube: Cube by lazy {
        val partitionDimensions = (partition as PartitionMetadata).partitionDimensions
        val dims = Array(dimensions.count - partitionDimensions.size) { dimensions[it] }
        Cube(name, DimensionCollection(dims, dimensions.getParentName()), measures, properties, EmptyCubePartitionMetadata, validDataRules)
    }

    /**
     * The layout of one partition's data: the dimensions before the partition dimensions (whose members
     * the item fixes), and every measure.
     */
    fun getPartitionCubeMetadata(item: IPartitionItem): Cube {
        require(enabledPartition && item.position >= 0)
        return partitionCube
    }

    /**
     * The cube definition sent to clients, in the shape of a cube create command.
     */
    fun toJsonV1(): String = JsonHelper.mapper.writeValueAsString(linkedMapOf(
        "name" to name,
        "dimensions" to dimensions.map { d ->
            linkedMapOf("name" to d.name, "members" to d.members.map { linkedMapOf("name" to it.name, "storageType" to it.storageType.code) })
        },
        "measures" to measures.map { linkedMapOf("name" to it.name, "dataType" to it.dataType) },
        "properties" to properties.associate { it.name to it.value },
        "partitionDimensions" to ((partition as? PartitionMetadata)?.partitionDimensions?.map { it.name } ?: emptyList())
    ))

    override fun toString(): String = name
}
