/*
 * Read-only list of index.json cube entries, searched one by one. Name lookup is exact and
 * case-sensitive, and get throws when no entry matches.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.tools.Res

class CubeEntryCollection(private val entries: Array<CubeEntry>) : Iterable<CubeEntry> {
    val count: Int
        get() = entries.size

    operator fun get(name: String): CubeEntry = tryGet(name) ?: throw Res.getRuntimeException(Res.metadataCollectionException_3, name)

    fun tryGet(name: String): CubeEntry? = entries.firstOrNull { it.name == name }

    /**
     * Returns null for an unknown id; if ids repeat, the first entry wins.
     */
    fun tryGetCubeNameById(id: Int): String? = entries.firstOrNull { it.id == id }?.name

    override fun iterator(): Iterator<CubeEntry> = entries.iterator()
}
