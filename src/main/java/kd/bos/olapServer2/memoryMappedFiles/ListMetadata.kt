package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Keeps the count of a list of T in a field of a file head.
 */
class ListMetadata<T>(private val headBuffer: IByteBuffer, private val fields: ListHeadFieldCollection) : IListMetadata {
    override var count: Long
        get() = headBuffer.getLong(fields.count)
        set(value) = headBuffer.putLong(fields.count, value)

    class ListHeadFieldCollection(override val headFields: HeadFieldCollection) : IHeadFieldCollection {
        val count = headFields.addField()
    }
}
