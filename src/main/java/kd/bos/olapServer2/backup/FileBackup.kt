package kd.bos.olapServer2.backup

import java.io.DataOutputStream
import java.io.File
import kd.bos.olapServer2.common.Paths

/**
 * One file <rootPath>/<cubeName>/<relativePath>. Its init task copies it to a temporary file; the
 * entry written is (true, type, relativePath, length, bytes). A file missing at init is left out.
 */
internal class FileBackup(
    cubeName: String,
    rootPath: String,
    private val relativePath: String,
    private val type: BackupFileType
) : IBackupItem {
    private val source = Paths.get(rootPath, cubeName, relativePath).toFile()
    private var copy: File? = null

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        parallelTasks.add { snapshot() }
    }

    fun snapshot() {
        if (source.exists()) {
            copy = File.createTempFile("backup", ".tmp").also { source.copyTo(it, true) }
        }
    }

    override fun writeTo(out: DataOutputStream) {
        val file = copy ?: return
        try {
            out.writeBoolean(true)
            out.writeByte(type.ordinal)
            out.writeUTF(relativePath.replace(File.separatorChar, '/'))
            out.writeLong(file.length())
            file.inputStream().use { it.copyTo(out) }
        } finally {
            file.delete()
            copy = null
        }
    }
}
