package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * A field of an XObject. The id is what the MMF metadata files store, so it must never change.
 */
class XField internal constructor(val name: String, val id: Int, val isNotNull: Boolean) {
    override fun toString(): String = "$name($id)"
}
