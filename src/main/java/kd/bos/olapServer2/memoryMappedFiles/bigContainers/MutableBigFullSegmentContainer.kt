/*
 * Joins the first chunk of each numbered file into one ChunkedByteBuffer. Since a file holds at
 * most ChunkSize bytes, that chunk is the whole file. At start, files are reopened in order until
 * one is missing or shorter than FileSize. resize fills files up to FileSize each, opening new
 * ones as needed, then rebuilds the joined buffer. contentBuffer and immutableObject return the
 * same buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ChunkedByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.FileByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy

/**
 * One growable region spread over numbered files of at most 1 GB each (every file but the last is
 * full). Files are created only when the region grows into them; existing files are reopened.
 */
class MutableBigFullSegmentContainer(private val provider: BigListFileProvider)
    : IDynamicByteBufferResource, IMutableFullSegmentContainer {
    private val _files = ArrayList<FileByteBufferResource>()
    private var _buffer: IByteBuffer

    init {
        var index = 0
        while (provider.exist(index)) {
            val file = provider.open(index++)
            _files.add(file)
            // A shorter file can only be the last one, so reopening stops there.
            if (file.contentBuffer.capacity < FileSize) break
        }
        _buffer = build()
    }

    override val contentBuffer: IByteBuffer
        get() = _buffer

    override val immutableObject: IByteBuffer
        get() = _buffer

    /**
     * Serializes growth, so _files and _buffer are changed by one thread at a time.
     */
    @Synchronized
    override fun resize(newSize: Long): IByteBuffer {
        val buffer = _buffer
        if (newSize <= buffer.capacity) return buffer
        val newCapacity = InfiniteResizeStrategy.getNextCapacity(buffer.capacity, newSize)
        // The number of files needed, rounded up. For example, a new capacity of 2.5 GB gives 3:
        // files 0 and 1 grow to 1 GB and file 2 to 0.5 GB.
        val count = ((newCapacity + FileSize - 1) / FileSize).toInt()
        for (i in 0 until count) {
            val file = if (i < _files.size) _files[i] else provider.open(i).also { _files.add(it) }
            file.resizeExactly(minOf(FileSize, newCapacity - i * FileSize))
        }
        _buffer = build()
        return _buffer
    }

    private fun build(): IByteBuffer {
        // Files with no mapped content have no chunk and are left out.
        val chunks = _files.mapNotNull { it.chunks.firstOrNull() }
        val capacity = chunks.sumOf { it.capacity().toLong() }
        // With no content, the shared zero-capacity buffer stands in for an empty chunk array.
        return if (capacity == 0L) EmptyByteBuffer else ChunkedByteBuffer(chunks.toTypedArray(), capacity)
    }

    companion object {
        private const val FileSize = ChunkedByteBuffer.ChunkSize.toLong()
    }
}
