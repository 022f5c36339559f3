/*
 * Keeps metadata items in an array for lookup by position, and in a NamedMap for lookup by name
 * that ignores case. Subclasses override getParentName to name the owner in the not-found error.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.Res

/**
 * Metadata items held in an array (index = position) and found by name through a NamedMap.
 */
abstract class ArrayMetadataCollection<E : IMetadataItem>(protected val elements: Array<E>, private val namedMap: NamedMap<E>) :
    MetadataCollection<E>() {

    override val count: Int
        get() = elements.size

    override fun get(index: Int): E = elements[index]

    override fun tryGet(name: String): E? = namedMap.tryGet(name)

    /**
     * The error names the owner through getParentName(), so subclasses that override it get their
     * cube named in the message.
     */
    override fun get(name: String): E =
        namedMap.tryGet(name) ?: throw Res.getRuntimeException(Res.MetadataCollectionException_4, getParentName(), name)

    override fun contains(name: String): Boolean = namedMap.tryGet(name) != null

    open fun getParentName(): String = ""

    open fun getNames(): Iterator<String> = elements.asSequence().map { it.name }.iterator()

    companion object {
        // Fills the map in array order, so a second element of the same name, in any case, makes
        // NamedMap.add throw and the collection is never built.
        fun <E : IMetadataItem> namedMapOf(elements: Array<E>): NamedMap<E> =
            NamedMap<E>(elements.size).also { map -> elements.forEach { map.add(it) } }
    }
}
