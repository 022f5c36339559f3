/*
 * Case-insensitive name-to-value map over a list of `PropertyValueBuilder` views, where an empty
 * string means "absent". `get` returns "" for a missing name. `set` adds, updates or removes an
 * entry depending on whether the name exists and whether the value is empty. `from` appends
 * builders for built properties, and `build` converts them back to a `PropertyValueCollection`
 * that keeps each item's XObject id.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.metadata.PropertyValueCollection
import kd.bos.olapServer2.metadata.PropertyValueItem
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer2.tools.Res

class PropertyValueBuilderCollection(items: XObjectList) :
    XObjectViewList<PropertyValueBuilder>(items, { PropertyValueBuilder(it) }) {

    // The lookup ignores case, so "Color" finds an entry stored as "color".
    operator fun get(name: String): String {
        val index = getIndex(name).takeIf { it >= 0 } ?: return ""
        return this[index].value
    }

    operator fun set(name: String, value: String) {
        var index = getIndex(name)
        // A new name must pass `PropertyBag.isPropertyName`, or IllegalArgumentException is
        // thrown; an empty value for a missing name adds nothing.
        if (index < 0) {
            if (!PropertyBag.isPropertyName(name)) {
                throw Res.getIllegalArgumentException(Res.PropertyBagException_1, name)
            }
            if (value.isNotEmpty()) {
                add(PropertyValueBuilder(name, value))
            }
        } else {
            if (value.isEmpty()) {
                // An empty value deletes the backing XObject from the underlying list rather than
                // storing "".
                items.remove(this[index].x)
            } else {
                this[index].value = value
            }
        }
    }

    // The first case-insensitive match wins; -1 means none.
    private fun getIndex(name: String): Int = indexOfFirst { it.name.equals(name, true) }

    // Appends without clearing existing entries or checking for duplicate names.
    fun from(source: PropertyValueCollection) {
        source.forEach { add(PropertyValueBuilder(it)) }
    }

    fun build() = map { PropertyValueItem(it.x.id, it.name, it.value) }.toList().let(::PropertyValueCollection)
}
