/*
 * Gives a growable buffer whose place in the container is looked up through offsetMetadata on
 * every read. resize allots a new region, copies the old bytes across and then stores the new
 * offset.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableDynamicSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy

/**
 * A growable region inside a shared container. Growing allots a larger region, copies the bytes
 * and records the new place in offsetMetadata.
 */
class ContainerByteBufferResource(
    private val container: IMutableDynamicSegmentContainer,
    private val offsetMetadata: IOffsetMetadata
) : IDynamicByteBufferResource {

    override val contentBuffer: IByteBuffer
        get() {
            val offset = offsetMetadata.offset
            // Offset 0 means no region has been allotted, so the empty buffer is returned.
            return if (offset == 0L) EmptyByteBuffer else container.immutableObject.getBuffer(offset)
        }

    override fun resize(newSize: Long): IByteBuffer {
        val old = contentBuffer
        if (newSize <= old.capacity) return old
        // The capacity is at least 64 bytes. For example, growing an empty region to 10 bytes
        // allots 64.
        val newCapacity = maxOf(InfiniteResizeStrategy.getNextCapacity(old.capacity, newSize), MinCapacity)
        // allot takes an Int size, so a region must fit in Int.MAX_VALUE bytes.
        require(newCapacity <= Int.MAX_VALUE)
        val offset = container.allot(newCapacity.toInt())
        val buffer = container.immutableObject.getBuffer(offset)
        // The copy goes through a heap array of the old capacity; for an empty old region the
        // array has length 0.
        val bytes = ByteArray(old.capacity.toInt())
        old.getByteArray(0L, bytes, 0, bytes.size)
        buffer.putByteArray(0L, bytes, 0, bytes.size)
        // The offset is stored only after the copy, so contentBuffer keeps returning the old
        // region until the new one holds the data.
        offsetMetadata.offset = offset
        return buffer
    }

    companion object {
        private const val MinCapacity = 64L
    }
}
