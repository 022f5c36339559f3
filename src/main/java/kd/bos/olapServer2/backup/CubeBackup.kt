package kd.bos.olapServer2.backup

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.OutputStream
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * Writes a cube backup: the v5 header, the cube's transaction version, then one entry per file of
 * the cube folder (see FileBackup) and a closing false. The files are copied aside while every
 * partition's data lock is held; then the data locks and the metadata read lock are released and
 * the copies are streamed.
 */
class CubeBackup(
    private val cube: CubeWorkspace,
    out: OutputStream,
    private val readLock: Closeable,
    private val rootPath: String
) : Closeable {
    private val output = DataOutputStream(BufferedOutputStream(out))

    fun backup() {
        val cubeName = cube.metadata.name
        val items = ArrayList<IBackupItem>()
        val transactionVersion: Long
        val locks = ArrayList<Closeable>()
        try {
            for (partition in cube.partitionWorkspaces) {
                locks.add(partition.dataLock.writeLock)
                locks.add(partition.dataLock.getReadLock())
            }
            transactionVersion = cube.transactionManager.lastCommittedTransactionId
            Paths.get(rootPath, cubeName).toFile().listFiles()?.filter { it.isFile }?.forEach {
                items.add(FileBackup(cubeName, rootPath, it.name, BackupFileType.OtherFile))
            }
            for (partition in cube.partitionWorkspaces) {
                val keys = KeysBackup(partition, rootPath)
                items.add(keys)
                items.add(MeasuresBackup(keys, partition, rootPath))
            }
            val tasks = ArrayList<() -> Unit>()
            items.forEach { it.init(tasks) }
            tasks.parallelStream().forEach { it() }
        } finally {
            locks.asReversed().forEach { it.close() }
            readLock.close()
        }
        output.write(BackupConstant.backupFileHeader_v5.toByteArray(Charsets.US_ASCII))
        output.writeLong(transactionVersion)
        items.forEach { it.writeTo(output) }
        output.writeBoolean(false)
        output.flush()
    }

    override fun close() {
        output.flush()
    }
}
