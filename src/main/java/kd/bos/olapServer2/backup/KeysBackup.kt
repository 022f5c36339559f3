package kd.bos.olapServer2.backup

import java.io.File
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

/**
 * The files of one partition other than the measure value files (the dimension keys, row index
 * and the rest), copied aside by copyRowsToTempFile. For the unpartitioned cube (key "") the files
 * directly in the cube folder are left to CubeBackup.
 */
internal class KeysBackup(cubeWorkspace: AbstractCubeWorkspace, rootPath: String) : DistributedBackup<FileBackup>() {
    private val cubeName = cubeWorkspace.metadata.name
    private val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)
    private val cubePath = Paths.get(rootPath, cubeName).toFile()
    private val measureFolders = cubeWorkspace.metadata.measures.map { Paths.get(partitionKey, it.globalID.toString()).toString() }.toSet()
    private val files = ArrayList<FileBackup>()

    init {
        val root = Paths.get(cubePath.path, partitionKey).toFile()
        root.walkTopDown().filter { it.isFile && (partitionKey.isNotEmpty() || it.parentFile != cubePath) && !isMeasureFile(it) }.forEach {
            val item = FileBackup(cubeName, rootPath, it.relativeTo(cubePath).path, BackupFileType.KeyFile)
            registerProxy(item)
            files.add(item)
        }
    }

    private fun isMeasureFile(file: File): Boolean =
        file.name.startsWith("measure") && file.parentFile.relativeTo(cubePath).path in measureFolders

    /**
     * The copies are made in init's caller (MeasuresBackup) before the measures, not as tasks.
     */
    override fun init(parallelTasks: MutableList<() -> Unit>) {
    }

    fun copyRowsToTempFile() {
        for (file in files) file.snapshot()
    }

    /**
     * The copies are whole files written by copyRowsToTempFile, so nothing is left buffered.
     */
    fun flush() {
    }
}
