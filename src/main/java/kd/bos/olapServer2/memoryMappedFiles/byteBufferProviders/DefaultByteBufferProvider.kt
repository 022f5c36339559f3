/*
 * Resolves every name against rootPath and keeps each FileByteBufferResource it creates in a list.
 * close closes them all.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.Closeable
import java.io.File

/**
 * Memory-mapped files under rootPath; close closes every file it created.
 */
class DefaultByteBufferProvider(private val rootPath: String) : IByteBufferProvider, Closeable {
    private val _resources = ArrayList<FileByteBufferResource>()

    override fun create(fileName: String, readOnly: Boolean): FileByteBufferResource {
        val file = File(rootPath, fileName)
        // Folders are made only for writable files. A read-only open of a missing file fails when
        // RandomAccessFile opens it in "r" mode.
        if (!readOnly) file.parentFile?.mkdirs()
        val resource = FileByteBufferResource(file, readOnly)
        // The list is locked because create and close may run on different threads.
        synchronized(_resources) { _resources.add(resource) }
        return resource
    }

    override fun createFolder(relativePath: String) {
        File(rootPath, relativePath).mkdirs()
    }

    override fun delete(relativePath: String) {
        val file = File(rootPath, relativePath)
        // A folder is removed with its content; File.delete alone would fail on a non-empty
        // folder.
        if (file.isDirectory) file.deleteRecursively() else file.delete()
    }

    override fun exist(relativePath: String): Boolean = File(rootPath, relativePath).exists()

    override fun close() {
        synchronized(_resources) {
            for (resource in _resources) resource.close()
            // Clearing the list makes a second close do nothing.
            _resources.clear()
        }
    }
}
