/*
 * Describes a cube partition by a list of dimension names, which are held as one comma-joined
 * string field in the backing XObject. The `dimensions` array is parsed from that string and
 * cached, and any write to the string clears the cache. `build` resolves each name against the
 * runtime dimensions and checks that they are the cube's trailing dimensions, in order. It returns
 * partition metadata, or the empty partition when no names are set. Every constructor except the
 * internal wrapper stamps the XObject's type through `PartitionBuilder.select`.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonSetter
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.EmptyCubePartitionMetadata
import kd.bos.olapServer2.metadata.ICubePartitionMetadata
import kd.bos.olapServer2.metadata.PartitionMetadata
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObject.Companion.loading
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class DimensionPartitionBuilder : PartitionBuilder {
    internal constructor(x: XObject) : super(x)

    @JsonCreator
    constructor() : this(XObject()) {
        // A JSON-created instance starts with a fresh XObject, so the type tag is written here so
        // that `PartitionBuilder.select(XObject)` can map the object back to this class.
        PartitionBuilder.select(this)
    }

    internal constructor(source: PartitionMetadata) : this(XObject()) {
        // Inside `loading` for the source's xId, the type is written and the names are joined with
        // commas; dimensions Year and Period give "Year,Period".
        x.loading(source.xId) {
            PartitionBuilder.select(this)
            dimensionsString = source.partitionDimensions.joinToString(",") { it.name }
        }
    }

    private var _dimensionsArrayCache: Array<String>? = null

    @get:JsonGetter("dimensions")
    @set:JsonSetter("dimensions")
    var dimensions: Array<String>
        get() = _dimensionsArrayCache ?: (dimensionsString
            .takeIf { !it.isNullOrEmpty() }?.split(',')?.toTypedArray() ?: emptyArray<String>()).also {
                _dimensionsArrayCache = it
            }
        set(value) {
            _dimensionsArrayCache = value
            // An empty array is stored as a null field, which the getter reads back as an empty
            // array.
            dimensionsString = if (value.isEmpty()) null else value.joinToString(",")
        }
    private var dimensionsString: String?
        get() = x.getValueWithNull(DIMENSIONS_FIELD)
        set(value) {
            x.setValue(DIMENSIONS_FIELD, value)
            // Any write invalidates the cached array, so the next read re-splits the new string.
            _dimensionsArrayCache = null
        }

    companion object {
        val DIMENSIONS_FIELD: XField = XSystemFieldContainer.registerStringField("dimensions", 301)
    }

    override fun build(runtimeDimensions: DimensionCollection): ICubePartitionMetadata {
        val dimensions = this.dimensions
        return if (dimensions.isNotEmpty()) {
            // With 5 cube dimensions and names ["Year", "Period"], this is 3, so Year must sit at
            // position 3 and Period at 4, or `require` throws IllegalArgumentException.
            val subCubeDimensionSize = runtimeDimensions.count - dimensions.size
            val dims = Array(dimensions.size) { index ->
                runtimeDimensions[dimensions[index]].also {
                    // partition dimensions have to be the trailing dimensions of the cube, in order
                    require(it.position == subCubeDimensionSize + index)
                }
            }
            PartitionMetadata.create(x.id, dims)
        } else {
            // No partition dimensions means the cube is unpartitioned.
            EmptyCubePartitionMetadata
        }
    }
}
