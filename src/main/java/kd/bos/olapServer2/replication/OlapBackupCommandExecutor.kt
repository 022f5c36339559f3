/*
 * Dispatches a backup request by the node's replication role: a master runs a hot total, lock
 * total or increment backup, while a slave handles both total types by recreating its control file
 * and handles increment itself. Before dispatch, run rejects a workspace whose current node is
 * ReplicationNone and checks the total-backup action. Slave backups and lock total backups move
 * the shared replication status to Backup with a compare-and-set and restore the earlier status in
 * a finally block. A concurrent second request that finds Backup already set does nothing on a
 * slave and fails on a master lock total.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.security.OlapActions
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.Res

class OlapBackupCommandExecutor(private val replicationWorkspace: ReplicationWorkspace, private val backupType: BackupType) {

    fun run() {
        if (replicationWorkspace.currentNode.value is ReplicationNone) {
            throw Res.getNotSupportedException(Res.OlapBackupCommandExecutorException_1, replicationWorkspace.status)
        }
        // The same total-backup action is checked whatever the backup type, including increment.
        replicationWorkspace.verify(null, OlapActions.ActionTotalBackup)
        // Any other status, for example Backup while another backup is running, is rejected here.
        when (replicationWorkspace.status) {
            ReplicationStatus.Master -> masterOlapBackup()
            ReplicationStatus.Slave -> slaveOlapBackup()
            else -> throw Res.getNotSupportedException(Res.OlapBackupCommandExecutorException_1, replicationWorkspace.status)
        }
    }

    private fun masterOlapBackup() {
        when (backupType) {
            BackupType.Total -> {
                val masterNode = replicationWorkspace.currentNode.value
                // require throws IllegalArgumentException if the current node is not a master,
                // e.g. when the role changed after run read the status.
                require(masterNode is ReplicationMaster)
                masterNode.hotTotalBackup()
            }
            // Uses the default expected status Master, so this fails if the status is no longer
            // Master when the swap is tried.
            BackupType.LockTotal -> lockTotalBackup(replicationWorkspace)
            BackupType.Increment -> {
                val masterNode = replicationWorkspace.currentNode.value
                require(masterNode is ReplicationMaster)
                masterNode.incrementBackup()
            }
            else ->
                throw Res.getNotSupportedException(
                    Res.OlapBackupCommandExecutorException_2,
                    replicationWorkspace.status,
                    backupType
                )
        }
    }

    private fun slaveOlapBackup() {
        // If the status is not Slave at this moment, for example because another backup set
        // Backup, the method returns without backing up and without any error.
        if (replicationWorkspace.compareAndSetStatus(ReplicationStatus.Slave, ReplicationStatus.Backup)) {
            try {
                val slaveNode = replicationWorkspace.currentNode.value
                require(slaveNode is ReplicationSlave)
                when (backupType) {
                    // Both total types are handled the same way on a slave: the control file is
                    // recreated while the workspace write lock is held.
                    BackupType.Total, BackupType.LockTotal -> replicationWorkspace.olapWorkspace.lockManager.enterWrite {
                        slaveNode.controlFileManager.reCreateControlFile()
                    }
                    BackupType.Increment -> slaveNode.incrementBackup()
                    else ->
                        throw Res.getNotSupportedException(
                            Res.OlapBackupCommandExecutorException_2,
                            replicationWorkspace.status,
                            backupType
                        )
                }
            } finally {
                // Restores Slave even when the backup throws; the swap only succeeds while the
                // status is still Backup.
                replicationWorkspace.compareAndSetStatus(ReplicationStatus.Backup, ReplicationStatus.Slave)
            }
        }
    }

    companion object {
        /**
         * Runs a full master backup under the metadata read lock while the status is Backup.
         * expectStatus lets a caller start from a status other than Master and get that status
         * back afterwards, and initTotal selects initTotalBackup over totalBackup.
         */
        fun lockTotalBackup(
            replicationWorkspace: ReplicationWorkspace,
            expectStatus: ReplicationStatus = ReplicationStatus.Master,
            initTotal: Boolean = false
        ) {
            // only the caller that switched the status to Backup may switch it back
            if (!replicationWorkspace.compareAndSetStatus(expectStatus, ReplicationStatus.Backup)) {
                throw Res.getRuntimeException(Res.ReplicationManagerException_3, replicationWorkspace.status)
            }
            try {
                replicationWorkspace.olapWorkspace.olapMetadataLock.enterRead {
                    val masterNode = replicationWorkspace.currentNode.value
                    require(masterNode is ReplicationMaster)
                    if (initTotal) {
                        masterNode.initTotalBackup()
                    } else {
                        masterNode.totalBackup()
                    }
                }
            } finally {
                // Runs even when the backup throws, so a failed backup does not leave the
                // workspace stuck in Backup.
                replicationWorkspace.compareAndSetStatus(ReplicationStatus.Backup, expectStatus)
            }
        }
    }
}
