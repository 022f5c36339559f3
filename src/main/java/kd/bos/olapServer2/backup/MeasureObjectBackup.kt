/*
 * Backs up one object measure as plain file copies: init counts the measure's key and data files
 * in the folder named by its global ID under the partition, registers one FileBackup proxy per
 * file, then calls the base init with the shared task list.
 */
package kd.bos.olapServer2.backup

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

internal class MeasureObjectBackup(private val cubeWorkspace: AbstractCubeWorkspace,
                                   private val rootPath: String,
                                   private val measure: Measure ) : DistributedBackup<IBackupItem>() {


    /**
     * Holds the key-file backups created in init; data-file backups are registered but not kept
     * here.
     */
    private val _indexFiles = ArrayList<FileBackup>()

    override fun init(parallelTasks : MutableList<() -> Unit>){
        val cubeName = cubeWorkspace.metadata.name
        val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)
        val path = Paths.get(rootPath,cubeName,partitionKey,measure.globalID.toString()).toString()
        // 记得兼容老的不带编号的情况
        val keyFileCount = BackupConstant.getFileCount(path, "measure", "key")

        for (index in 0 until keyFileCount) {
            // The first file has no number and later ones carry their index, so three key files
            // give measure.key, measure1.key and measure2.key; this path is relative, starting at
            // the partition key.
            val measureIndex = FileBackup(cubeName, rootPath, Paths.get(partitionKey,measure.globalID.toString(), "measure${(if (index == 0) "" else index.toString())}.key")
                    .toString(), BackupFileType.OtherFile)
            this.registerProxy(measureIndex)
            _indexFiles.add(measureIndex)
        }

        val datFileCount = BackupConstant.getFileCount(path, "measure", "dat")
        for (index in 0 until datFileCount) {
            val measureDat = FileBackup(cubeName, rootPath, Paths.get(partitionKey,measure.globalID.toString(), "measure${(if (index == 0) "" else index.toString())}.dat")
                    .toString(), BackupFileType.OtherFile)
            this.registerProxy(measureDat)
        }

        super.init(parallelTasks)
    }

}
