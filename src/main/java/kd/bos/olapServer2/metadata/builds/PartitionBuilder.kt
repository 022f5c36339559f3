/*
 * Polymorphic base for partition builders; Jackson reads the "type" property to pick the subclass.
 * The companion links three forms: one `select` turns a stored XObject into a builder by its type
 * field, the other stamps that type onto a builder's XObject, and `from` turns built partition
 * metadata back into a builder. Only "dimensionPartition.v1" is recognised in each direction, and
 * anything else throws. `build` produces the runtime partition metadata.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.EmptyCubePartitionMetadata
import kd.bos.olapServer2.metadata.ICubePartitionMetadata
import kd.bos.olapServer2.metadata.PartitionMetadata
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(
        value = DimensionPartitionBuilder::class, name = "dimensionPartition.v1"
    )
)
abstract class PartitionBuilder(@JsonIgnore val x: XObject) {
    internal companion object {
        val TYPE_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("type", 251)
        private fun XObject.getType(): String = getValue(TYPE_FIELD)
        private fun XObject.setType(value: String) = setValue(TYPE_FIELD, value)

        /**
         * A null input passes through as null, and an unknown type tag raises a not-supported
         * exception carrying the current version.
         */
        fun select(xObj: XObject?): PartitionBuilder? {
            if (xObj === null) return null
            return when (xObj.getType()) {
                "dimensionPartition.v1" -> DimensionPartitionBuilder(xObj)
                else -> throw Res.getNotSupportedException(Res.CommonException_10, "${Version.currentVersion}")
            }
        }
        fun select(builder: PartitionBuilder?): XObject? {
            if (builder === null) return null
            return when (builder) {
                is DimensionPartitionBuilder -> builder.x.also {
                    // Writes the tag onto the builder's own XObject and returns that same object,
                    // not a copy.
                    it.setType("dimensionPartition.v1")
                }
                else -> throw NotSupportedException()
            }
        }

        /**
         * Empty metadata maps to null, mirroring `DimensionPartitionBuilder.build`, which returns
         * the empty partition when there are no dimensions.
         */
        fun from(source: ICubePartitionMetadata): PartitionBuilder? {
            return when (source) {
                is EmptyCubePartitionMetadata -> null
                is PartitionMetadata -> DimensionPartitionBuilder(source)
                else -> throw NotSupportedException()
            }
        }
    }

    abstract fun build(runtimeDimensions: DimensionCollection): ICubePartitionMetadata
}
