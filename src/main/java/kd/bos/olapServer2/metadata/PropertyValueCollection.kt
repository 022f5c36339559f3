package kd.bos.olapServer2.metadata

/**
 * The properties of a cube. A missing name reads as "", and names match ignoring case.
 */
class PropertyValueCollection(private val items: List<PropertyValueItem>) : Iterable<PropertyValueItem> {
    override fun iterator(): Iterator<PropertyValueItem> = items.iterator()

    operator fun get(name: String): String = items.firstOrNull { it.name.equals(name, true) }?.value ?: ""
}
