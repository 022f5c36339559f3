/*
 * Named key/value view over an XObject: `name` and `value` read and write straight through two
 * registered non-null string fields, so the XObject holds all the state. Instances wrap an
 * existing XObject, start from a fresh one, or copy name and value from a built
 * `PropertyValueItem` inside `loading` for its xId.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.PropertyValueItem
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObject.Companion.loading
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class PropertyValueBuilder : IXObjectView, INamedBuilder {
    constructor(x: XObject) {
        this.x = x
    }

    @JsonIgnore
    override val x: XObject

    internal constructor() : this(XObject()) {
    }

    /**
     * Both fields are non-null, so this and the item constructor are the ones that fill them
     * before use.
     */
    constructor(name: String, value: String) : this() {
        this.name = name
        this.value = value
    }

    @JsonIgnore
    internal constructor(source: PropertyValueItem) : this() {
        x.loading(source.xId) {
            name = source.name
            value = source.value
        }
    }

    companion object {
        val NAME_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("name", 551)
        val VALUE_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("value", 552)
    }

    /**
     * Exposed as the `INamedBuilder` name that the collection matches case-insensitively.
     */
    override var name: String
        get() = x.getValue(NAME_FIELD)
        set(value) = x.setValue(NAME_FIELD, value)

    var value: String
        get() = x.getValue(VALUE_FIELD)
        set(value) = x.setValue(VALUE_FIELD, value)
}
