/*
 * Reads and writes a list's valid count and its start as longs in a shared head buffer, at the
 * positions reserved by ValidListHeadFieldCollection.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class ValidListMetadata(private val headBuffer: IByteBuffer, private val fields: ValidListHeadFieldCollection) : IValidListMetadata {
    override var validCount: Long
        get() = headBuffer.getLong(fields.validCount)
        set(value) = headBuffer.putLong(fields.validCount, value)

    override val start: Long
        get() = headBuffer.getLong(fields.start)

    /**
     * Constructing this adds two fields to headFields, validCount first and then start; the values
     * it returns are the positions read above.
     */
    class ValidListHeadFieldCollection(override val headFields: HeadFieldCollection) : IHeadFieldCollection {
        val validCount = headFields.addField()
        val start = headFields.addField()
    }
}
