/*
 * Edits one measure as a view over an XObject, keeping name, globalID and data type in its fields.
 * The no-arg constructor seeds a random globalID and the data type `object`, so both not-null
 * fields hold a value at once. build() converts the view into a runtime Measure at a position the
 * caller gives.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.UUID
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class MeasureBuilder(@get:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    constructor() : this(XObject()) {
        globalID = UUID.randomUUID()
        // The default type stands until the caller sets another one, as the two-argument
        // constructor does.
        dataType = OlapDataTypes.`object`
    }

    constructor(name: String, dataType: OlapDataTypes) : this() {
        this.name = name
        this.dataType = dataType
    }

    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    var globalID: UUID
        get() = UUID.fromString(x.getValue(GLOBAL_ID_FIELD))
        set(value) = x.setValue(GLOBAL_ID_FIELD, value.toString())

    /**
     * The data type is stored as the enum name, and valueOf throws on a name that no longer
     * exists.
     */
    var dataType: OlapDataTypes
        get() = OlapDataTypes.valueOf(x.getValue(DATA_TYPE_FIELD))
        set(value) = x.setValue(DATA_TYPE_FIELD, value.name)

    /**
     * The position is chosen by the caller and not read from the XObject.
     */
    internal fun build(position: Int) = Measure(name, globalID, position, dataType)

    companion object {
        val NAME_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("measure.name", 451)
        val GLOBAL_ID_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("measure.globalID", 452)
        val DATA_TYPE_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("measure.dataType", 453)
    }
}
