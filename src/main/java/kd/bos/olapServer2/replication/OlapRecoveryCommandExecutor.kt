package kd.bos.olapServer2.replication

import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.Res

class OlapRecoveryCommandExecutor(private val replicationWorkspace: ReplicationWorkspace, private val backupFileDirPath: String) {

    /**
     * Restores the workspace from the full and incremental backup files found in
     * backupFileDirPath.
     */
    fun run() {

        /**
         * only a node without replication supports restore
         */
        if (replicationWorkspace.currentNode.value !is ReplicationNone) {
            // The current status is put in the message.
            throw Res.getNotSupportedException(Res.olapRecoveryCommandExecutorException_1, replicationWorkspace.status)
        }

        val olapRecovery = OlapRecovery(replicationWorkspace, backupFileDirPath)

        //boot from full backup and incremental backup file
        olapRecovery.recoveryAndReplay()
    }

}
