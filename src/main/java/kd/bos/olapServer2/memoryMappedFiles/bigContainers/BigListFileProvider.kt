package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import java.io.File

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.FileByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

/**
 * Names the files of a container that spans several files: file 0 is fileName.ext, file i is
 * fileName<i>.ext, all in relativePath.
 */
class BigListFileProvider private constructor(
    private val provider: IByteBufferProvider,
    private val relativePath: String,
    private val fileName: String,
    private val ext: String
) {
    fun getFilePath(index: Int): String =
        File(relativePath, "$fileName${if (index == 0) "" else index.toString()}.$ext").path

    fun exist(index: Int): Boolean = provider.exist(getFilePath(index))

    /**
     * Opens file index, creating it (and its folder) when missing.
     */
    fun open(index: Int): FileByteBufferResource = provider.create(getFilePath(index), false)

    companion object {
        fun create(provider: IByteBufferProvider, relativePath: String, fileName: String, ext: String): BigListFileProvider =
            BigListFileProvider(provider, relativePath, fileName, ext)
    }
}
