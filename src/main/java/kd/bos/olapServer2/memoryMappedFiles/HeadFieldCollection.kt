package kd.bos.olapServer2.memoryMappedFiles

/**
 * The layout of a file head: an 8-byte signature made from the title, then 8-byte fields in the
 * order they were added. Fields must all be added before the head is opened.
 */
class HeadFieldCollection internal constructor(title: String) {
    private var _size = 8L

    val signature: Long = title.toByteArray(Charsets.UTF_8).fold(-3750763034362895579L) { h, b ->
        (h xor (b.toLong() and 0xFF)) * 1099511628211L
    }.let { if (it == 0L) 1L else it }

    /**
     * Byte size of the head.
     */
    val size: Long
        get() = _size

    /**
     * @return the position of a new 8-byte field
     */
    fun addField(): Long {
        val position = _size
        _size += 8
        return position
    }
}
