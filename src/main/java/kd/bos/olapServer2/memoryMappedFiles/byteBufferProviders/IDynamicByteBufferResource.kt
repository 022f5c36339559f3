package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * A growable region of bytes.
 */
interface IDynamicByteBufferResource {
    /**
     * The current buffer; it is replaced by resize.
     */
    val contentBuffer: IByteBuffer

    /**
     * Grows the region to at least newSize bytes (new bytes read 0) and returns the new buffer.
     */
    fun resize(newSize: Long): IByteBuffer
}
