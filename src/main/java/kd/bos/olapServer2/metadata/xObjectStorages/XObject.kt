package kd.bos.olapServer2.metadata.xObjectStorages

import com.fasterxml.jackson.annotation.JsonIgnoreType

/**
 * A record of the metadata store: field values keyed by XField. Values are String, Boolean, a child
 * XObject or an XObjectList. Id 0 means not stored yet; the store numbers it on save.
 */
@JsonIgnoreType
class XObject {
    var id: Int = 0
        internal set

    private val values = LinkedHashMap<XField, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(field: XField): T = values[field] as T ?: throw NullPointerException(field.toString())

    @Suppress("UNCHECKED_CAST")
    fun <T> getValueWithNull(field: XField): T? = values[field] as T?

    fun setValue(field: XField, value: Any?) {
        if (value == null) {
            require(!field.isNotNull) { field.toString() }
            values.remove(field)
        } else {
            values[field] = value
        }
    }

    /**
     * The child list of a list field, created on first use.
     */
    fun getList(field: XField): XObjectList = values.getOrPut(field) { XObjectList() } as XObjectList

    internal val fields: Set<Map.Entry<XField, Any>>
        get() = values.entries

    companion object {
        /**
         * Runs action while this object takes the id of the runtime item it is loaded from.
         */
        fun XObject.loading(xId: Int, action: () -> Unit) {
            this.id = xId
            action()
        }
    }
}
