package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

import kd.bos.olapServer2.memoryMappedFiles.IHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy

/**
 * One memory-mapped file: an optional head (see open), then the content. The content keeps the
 * file's length, so a reopened file holds what was written before.
 */
class FileByteBufferResource internal constructor(private val file: File, private val readOnly: Boolean)
    : IDynamicByteBufferResource, Closeable {
    private val _file = RandomAccessFile(file, if (readOnly) "r" else "rw")
    private val _channel: FileChannel = _file.channel
    private var _headSize = 0L
    private var _chunks: Array<ByteBuffer> = emptyArray()
    private var _contentBuffer: IByteBuffer? = null

    /**
     * The mapped content, ChunkedByteBuffer.ChunkSize bytes per chunk.
     */
    internal val chunks: Array<ByteBuffer>
        get() {
            contentBuffer
            return _chunks
        }

    override val contentBuffer: IByteBuffer
        get() = _contentBuffer ?: synchronized(this) {
            _contentBuffer ?: remap(maxOf(_channel.size() - _headSize, 0L))
        }

    /**
     * Maps the head described by items at the start of the file and moves the content behind it.
     * A new file gets the head's signature; an existing one must carry it.
     */
    @Synchronized
    fun open(items: IHeadFieldCollection): IByteBuffer {
        val head = items.headFields
        val headSize = head.size
        if (_channel.size() < headSize) {
            _file.setLength(headSize)
        }
        val headBuffer = ChunkedByteBuffer(arrayOf(map(0L, headSize)), headSize)
        val signature = headBuffer.getLong(0L)
        if (signature == 0L) {
            headBuffer.putLong(0L, head.signature)
        } else if (signature != head.signature) {
            throw IllegalStateException(file.path)
        }
        _headSize = headSize
        _chunks = emptyArray()
        _contentBuffer = null
        return headBuffer
    }

    @Synchronized
    override fun resize(newSize: Long): IByteBuffer {
        val buffer = contentBuffer
        if (newSize <= buffer.capacity) return buffer
        val newCapacity = InfiniteResizeStrategy.getNextCapacity(buffer.capacity, newSize)
        _file.setLength(_headSize + newCapacity)
        return remap(newCapacity)
    }

    /**
     * Grows the content to exactly capacity bytes (used by containers made of several files).
     */
    @Synchronized
    internal fun resizeExactly(capacity: Long): IByteBuffer {
        if (capacity <= contentBuffer.capacity) return contentBuffer
        _file.setLength(_headSize + capacity)
        return remap(capacity)
    }

    private fun remap(capacity: Long): IByteBuffer {
        val chunkSize = ChunkedByteBuffer.ChunkSize.toLong()
        val count = ((capacity + chunkSize - 1) / chunkSize).toInt()
        val old = _chunks
        _chunks = Array(count) { i ->
            val size = minOf(chunkSize, capacity - i * chunkSize)
            if (i < old.size && old[i].capacity().toLong() == size) old[i] else map(_headSize + i * chunkSize, size)
        }
        val buffer = ChunkedByteBuffer(_chunks, capacity)
        _contentBuffer = buffer
        return buffer
    }

    private fun map(position: Long, size: Long): ByteBuffer {
        val mode = if (readOnly) FileChannel.MapMode.READ_ONLY else FileChannel.MapMode.READ_WRITE
        return _channel.map(mode, position, size).order(ByteOrder.LITTLE_ENDIAN)
    }

    override fun close() {
        _channel.close()
        _file.close()
    }
}
