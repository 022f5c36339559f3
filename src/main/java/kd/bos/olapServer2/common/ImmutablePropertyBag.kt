/*
 * Wraps a string map as a read-only bag whose lookups try the exact key first, then a
 * case-insensitive scan.
 */
package kd.bos.olapServer2.common

open class ImmutablePropertyBag(private val realMap: Map<String, String> = mutableMapOf()) : Map<String, String> by realMap {
    override fun get(key: String): String {
        // Absent keys yield an empty string, never null.
        return realMap[key] ?: search(key)?.value ?: ""
    }

    protected fun search(propertyName: String): Map.Entry<String, String>? {
        val key = propertyName.lowercase()
        return realMap.entries.find { it.key.length == key.length && it.key.lowercase() == key }
    }

    operator fun contains(propertyName: String) = realMap.containsKey(propertyName) || search(propertyName) != null
    val count: Int get() = realMap.size
}
