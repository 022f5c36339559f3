/*
 * Stores two longs of an array head and reads or writes them straight through the head buffer on
 * each access, caching nothing. ArrayHeadFieldCollection adds length before version, so length
 * takes the lower offset. Swapping them would move both values in the head.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Keeps length and version in fields of a file head.
 */
class ArrayMetadata(private val headBuffer: IByteBuffer, private val fields: ArrayHeadFieldCollection) : IArrayMetadata {
    override var length: Long
        get() = headBuffer.getLong(fields.length)
        set(value) = headBuffer.putLong(fields.length, value)

    override var version: Long
        get() = headBuffer.getLong(fields.version)
        set(value) = headBuffer.putLong(fields.version, value)

    class ArrayHeadFieldCollection(override val headFields: HeadFieldCollection) : IHeadFieldCollection {
        val length = headFields.addField()
        val version = headFields.addField()
    }
}
