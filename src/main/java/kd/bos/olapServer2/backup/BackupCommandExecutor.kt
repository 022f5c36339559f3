/*
 * Runs one backup command: CubeBackup writes the cube to out and releases readLock, and use
 * flushes the buffered output even when the backup throws.
 */
package kd.bos.olapServer2.backup

import java.io.Closeable
import java.io.OutputStream
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * Streams a backup of one cube to out.
 */
class BackupCommandExecutor(
    private val info: BackupCommandInfo,
    private val cube: CubeWorkspace,
    private val out: OutputStream,
    private val readLock: Closeable,
    private val rootPath: String
) {
    fun run() {
        CubeBackup(cube, out, readLock, rootPath).use { it.backup() }
    }
}
