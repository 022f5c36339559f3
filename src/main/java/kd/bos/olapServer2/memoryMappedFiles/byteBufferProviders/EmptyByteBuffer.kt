package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * A buffer of capacity 0: every access of a byte throws IndexOutOfBoundsException.
 */
object EmptyByteBuffer : IByteBuffer by ChunkedByteBuffer(emptyArray(), 0L)
