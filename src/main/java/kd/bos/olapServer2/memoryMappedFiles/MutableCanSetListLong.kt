package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * A long per item at byte 8 * index; flush stores the count in metadata.
 */
class MutableCanSetListLong(private val metadata: IListMetadata, private val res: IDynamicByteBufferResource)
    : IMutableListLong, Flushable {
    private var buffer: IByteBuffer = res.contentBuffer
    private var _count: Long = metadata.count

    override val count: Long
        get() = _count

    override fun get(index: Long): Long {
        DebugContext.rangeCheck(index, _count)
        return buffer.getLong(index shl 3)
    }

    operator fun set(index: Long, value: Long) {
        DebugContext.rangeCheck(index, _count)
        buffer.putLong(index shl 3, value)
    }

    override fun add(value: Long): Long {
        val index = _count
        if (buffer.capacity < (index + 1) shl 3) {
            buffer = res.resize((index + 1) shl 3)
        }
        buffer.putLong(index shl 3, value)
        _count = index + 1
        return index
    }

    override fun flush() {
        metadata.count = _count
    }
}
