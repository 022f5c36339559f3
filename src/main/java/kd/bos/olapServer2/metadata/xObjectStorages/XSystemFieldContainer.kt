package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * Registry of the persistent fields. Ids must not collide.
 */
object XSystemFieldContainer {
    private val fields = HashMap<Int, XField>()

    fun registerStringField(name: String, id: Int): XField = register(name, id, false)

    fun registerNotNullStringField(name: String, id: Int): XField = register(name, id, true)

    /**
     * Fields holding a Boolean, a child XObject or an XObjectList.
     */
    fun registerField(name: String, id: Int): XField = register(name, id, false)

    @Synchronized
    private fun register(name: String, id: Int, isNotNull: Boolean): XField {
        val field = XField(name, id, isNotNull)
        require(fields.putIfAbsent(id, field) == null) { "duplicate field id $id ($name)" }
        return field
    }

    @Synchronized
    operator fun get(id: Int): XField = fields[id] ?: throw IllegalArgumentException("unknown field id $id")
}
