package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * Files under one root folder; every path is relative to the root.
 */
interface IByteBufferProvider {
    /**
     * Opens (or creates, with its folders) a memory-mapped file.
     */
    fun create(fileName: String, readOnly: Boolean): FileByteBufferResource

    fun createFolder(relativePath: String)

    /**
     * Deletes a file, or a folder with its content.
     */
    fun delete(relativePath: String)

    fun exist(relativePath: String): Boolean
}
