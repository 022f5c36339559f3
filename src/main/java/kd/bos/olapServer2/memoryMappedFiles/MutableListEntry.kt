/*
 * Stores hash-map chain entries in a growable byte region, 16 bytes per index: the hash code at 16
 * * index and the next index 8 bytes later. add appends at the in-memory count and grows the
 * region on demand. The count reaches metadata only on flush, so until then a reopened list sees
 * the older count.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Hash map entries of 16 bytes: the hash code, then the next index.
 */
class MutableListEntry(private val metadata: ListMetadata<HashMapEntry>, private val res: IDynamicByteBufferResource)
    : IMutableListHashMapEntry<HashMapEntry>, Flushable {
    /**
     * A cached view of the region; it must be swapped for the buffer that resize returns, since
     * resize replaces it.
     */
    private var buffer: IByteBuffer = res.contentBuffer
    private var _count: Long = metadata.count

    override val count: Long
        get() = _count

    override fun add(entry: HashMapEntry): Long {
        val index = _count
        // For example, index 3 gives position 48: the hash code goes at 48 and next at 56.
        val position = index shl 4
        // Growth is asked only when the new entry's end, position + 16, passes the capacity.
        if (buffer.capacity < position + EntrySize) {
            buffer = res.resize(position + EntrySize)
        }
        buffer.putLong(position, entry.hashCode)
        buffer.putLong(position + 8, entry.next)
        // The count moves only after both longs are written, so a counted entry is always
        // complete.
        _count = index + 1
        return index
    }

    override fun getHashCode(index: Long): Long = buffer.getLong(index shl 4)

    override fun getNext(index: Long): Long = buffer.getLong((index shl 4) + 8)

    override fun setNext(index: Long, next: Long) {
        buffer.putLong((index shl 4) + 8, next)
    }

    /**
     * Copies the in-memory count to metadata; adds made since the last flush are not recorded
     * there before this call.
     */
    override fun flush() {
        metadata.count = _count
    }

    companion object {
        private const val EntrySize = 16L
    }
}
