package kd.bos.olapServer2.replication

import java.io.File
import java.security.MessageDigest
import kd.bos.olapServer2.common.Paths

/**
 * The directory beside the redo (or backup) files that holds the cube backups restored through
 * CubeRecover records, named <cubeName>_<lsn>.backup once replayed.
 */
object RecoveryFiles {
    private const val dirName = "recoveryFiles"

    fun getOrCreatePath(root: String, create: Boolean = true): String {
        val dir = Paths.get(root, dirName).toFile()
        if (create && !dir.exists()) dir.mkdirs()
        return dir.path
    }

    /**
     * MD5 of the names and sizes of the recovery files, or null when there are none.
     */
    fun getMd5Info(redoPath: String): ByteArray? {
        val files = listBackupFiles(getOrCreatePath(redoPath, false))
        if (files.isEmpty()) return null
        val md = MessageDigest.getInstance("MD5")
        for (file in files) {
            md.update(file.name.toByteArray(Charsets.UTF_8))
            md.update(file.length().toString().toByteArray())
        }
        return md.digest()
    }

    internal fun listBackupFiles(path: String): List<File> =
        File(path).listFiles { _, name -> name.endsWith(".backup") }?.sortedBy { it.name } ?: emptyList()
}
