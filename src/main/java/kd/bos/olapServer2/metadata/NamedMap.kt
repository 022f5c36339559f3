package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.Res

/**
 * Items by name, ignoring case. A second item of the same name is refused.
 */
class NamedMap<E : IMetadataItem>(capacity: Int) {
    private val map = HashMap<String, E>(capacity)

    fun add(item: E) {
        if (map.putIfAbsent(item.name.lowercase(), item) != null) {
            throw Res.getRuntimeException(Res.MetadataCollectionException_1, item.name)
        }
    }

    fun tryGet(name: String): E? = map[name.lowercase()]
}
