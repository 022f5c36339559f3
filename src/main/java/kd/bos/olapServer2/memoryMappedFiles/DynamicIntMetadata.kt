/*
 * Reads and writes its two longs straight through the head buffer on each access, caching nothing.
 * DynamicIntHeadFieldCollection adds count before runCount, so count takes the lower offset.
 * Reordering the adds changes where each value sits in the head.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Head of a run-length int area: the row count and the run count.
 */
class DynamicIntMetadata(private val headBuffer: IByteBuffer, private val fields: DynamicIntHeadFieldCollection) {
    var count: Long
        get() = headBuffer.getLong(fields.count)
        set(value) = headBuffer.putLong(fields.count, value)

    var runCount: Long
        get() = headBuffer.getLong(fields.runCount)
        set(value) = headBuffer.putLong(fields.runCount, value)

    class DynamicIntHeadFieldCollection(override val headFields: HeadFieldCollection) : IHeadFieldCollection {
        val count = headFields.addField()
        val runCount = headFields.addField()
    }
}
