/*
 * Edits a cube definition kept in an XObject; each property reads or writes a field of it. The
 * list properties wrap the XObject's lists anew on every read, so adds and removes through them
 * land in the XObject. build() turns the current state into an immutable Cube, numbering
 * dimensions and measures by list order, and the commands call it to check a definition.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.EmptyCubePartitionMetadata
import kd.bos.olapServer2.metadata.MeasureCollection
import kd.bos.olapServer2.metadata.ValidDataRuleCollection
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

/**
 * The editable definition of a cube; written by Jackson it is the content of cube.json.
 */
class CubeBuilder(@get:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    constructor() : this(XObject())

    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    /**
     * Gives a new wrapper on every read; build() keeps one in a local instead of reading the
     * property for each element.
     */
    val dimensions: NamedBuilderList<DimensionBuilder>
        get() = NamedBuilderList(x.getList(DIMENSIONS_FIELD)) { DimensionBuilder(it) }

    val measures: NamedBuilderList<MeasureBuilder>
        get() = NamedBuilderList(x.getList(MEASURES_FIELD)) { MeasureBuilder(it) }

    val properties: PropertyValueBuilderCollection
        get() = PropertyValueBuilderCollection(x.getList(PROPERTIES_FIELD))

    /**
     * Null means the cube is not partitioned, and build() then uses EmptyCubePartitionMetadata.
     */
    var partition: PartitionBuilder?
        get() = PartitionBuilder.select(x.getValueWithNull<XObject>(PARTITION_FIELD))
        set(value) = x.setValue(PARTITION_FIELD, PartitionBuilder.select(value))

    fun build(): Cube {
        // Names the cube in both collections' not-found errors; for example, the cube sales gives
        // Cube[sales].
        val parentName = "Cube[$name]"
        val dimensionBuilders = dimensions
        // Each dimension is built with its list index as its position, so the order of the list is
        // the order of row keys; duplicate names throw in namedMapOf.
        val dimensions = DimensionCollection(Array(dimensionBuilders.size) { dimensionBuilders[it].build(it) }, parentName)
        val measureBuilders = measures
        val measures = MeasureCollection(Array(measureBuilders.size) { measureBuilders[it].build(it) }, parentName)
        // The partition is built from the finished dimensions, so it refers to the same Dimension
        // objects the cube holds.
        return Cube(name, dimensions, measures, properties.build(), partition?.build(dimensions) ?: EmptyCubePartitionMetadata,
            ValidDataRuleCollection.Empty)
    }

    companion object {
        val NAME_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("cube.name", 101)
        val DIMENSIONS_FIELD: XField = XSystemFieldContainer.registerField("cube.dimensions", 102)
        val MEASURES_FIELD: XField = XSystemFieldContainer.registerField("cube.measures", 103)
        val PROPERTIES_FIELD: XField = XSystemFieldContainer.registerField("cube.properties", 104)
        val PARTITION_FIELD: XField = XSystemFieldContainer.registerField("cube.partition", 105)

        /**
         * Every field a stored cube may hold, registered before the store is read.
         */
        internal val allFields = listOf(NAME_FIELD, DimensionBuilder.NAME_FIELD, MemberBuilder.NAME_FIELD, MeasureBuilder.NAME_FIELD,
            PropertyValueBuilder.NAME_FIELD, PartitionBuilder.TYPE_FIELD, DimensionPartitionBuilder.DIMENSIONS_FIELD)
    }
}
