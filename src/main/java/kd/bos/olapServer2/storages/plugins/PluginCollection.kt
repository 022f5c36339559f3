package kd.bos.olapServer2.storages.plugins

import java.io.Closeable
import java.util.LinkedHashMap

/**
 * Plugins keyed by name. Each is created once by its factory and closed with the collection.
 */
class PluginCollection<TPlugin : Closeable, TContext>(val context: TContext) : Closeable {
    private val _items = LinkedHashMap<String, TPlugin>()

    @Synchronized
    fun getOrCreate(key: String, factory: (PluginCollection<TPlugin, TContext>) -> TPlugin): TPlugin {
        return _items[key] ?: factory(this).also { _items[key] = it }
    }

    @Synchronized
    override fun close() {
        // Closed in reverse order of creation.
        _items.values.reversed().forEach { it.close() }
        _items.clear()
    }
}
