package kd.bos.olapServer2.metadata

import java.io.Closeable
import java.io.File
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.FileTools

/**
 * The temporary folder a cube is rebuilt in, and the move of the rebuilt cube over the source cube.
 */
internal class ReBuilderFolder(private val rootPath: String, cubeName: String) : Closeable {
    private val sourceFolder = File(Paths.get(rootPath, cubeName).toString())
    private var tempFolder: File? = null

    fun createTempPath(): String {
        val path = FileTools.getTempPath(rootPath)
        tempFolder = File(path)
        return path
    }

    /**
     * Replaces the source cube's files with the rebuilt ones, except the partition folders in
     * keepPartitions, which stay as they are.
     */
    fun moveFiles(keepPartitions: Set<String>) {
        val temp = requireNotNull(tempFolder)
        sourceFolder.listFiles()?.forEach {
            if (!(it.isDirectory && keepPartitions.contains(it.name))) FileTools.deleteDir(it)
        }
        FileTools.moveDir(temp, sourceFolder, keepPartitions, true)
    }

    override fun close() {
        tempFolder?.let { if (it.exists()) FileTools.deleteDir(it) }
    }
}
