package kd.bos.olapServer2.replication

import java.io.OutputStream
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import kd.bos.olapServer2.security.OlapActions
import kd.bos.olapServer2.server.ReplicationWorkspace

/**
 * Streams a backup of cubeName as it was at info.time, rebuilt from the backups and the redo.
 */
class TimeCubeBackupCommandExecutor(
    private val ws: ReplicationWorkspace,
    private val cubeName: String,
    private val info: TimeBackupCommandInfo,
    private val out: OutputStream
) {
    fun run() {
        ws.verify(ws.olapWorkspace.getCubeWorkspace(cubeName), OlapActions.ActionCubeBackup)
        val node = ws.currentNode.conf._node
        TimeCubeBackup(ws.olapWorkspace, node.backupPath, node.redoPath, cubeName, info.time, HashSet(info.ignoreTidSet), out).use {
            it.backup()
        }
    }
}
