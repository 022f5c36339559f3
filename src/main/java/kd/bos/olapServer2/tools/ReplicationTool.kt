package kd.bos.olapServer2.tools

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.replication.ControlConfig
import kd.bos.olapServer2.replication.ControlHead
import kd.bos.olapServer2.replication.OlapBackup
import kd.bos.olapServer2.replication.OlapControlFile
import kd.bos.olapServer2.replication.OlapRecovery
import kd.bos.olapServer2.storages.OlapWorkspace

class ReplicationTool {
    /**
     * 读控制文件的LSN
     * @param controlFilePath String
     * @return Pair<Long, Long>? first： RecoveryStartLSN second: RecoveryEndLSN
     */
    fun readLSNControl(controlFilePath: String): Pair<Long,Long>? {
        val controlFile = fileSafeConstructor(controlFilePath)
        // A missing control file yields null instead of an exception.
        return if (controlFile.exists()) {
            val controlConfig = ControlConfig.readControlConfig(controlFilePath)
            Pair(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN)
        } else
            null
    }

    /**
     * 更新控制文件的LSN值
     * @param controlFilePath String
     * @param recoveryStartLSN Long
     * @param recoveryEndLSN Long
     */
    fun updateLSNControl(controlFilePath: String, recoveryStartLSN: Long, recoveryEndLSN: Long) {
        // The third field is always written as -1 here.
        ControlConfig(recoveryStartLSN, recoveryEndLSN, -1).save(controlFilePath)
    }

    /**
     * 读OLAP控制文件
     * @param controlFilePath String
     * @return Triple<Long, Long, Long>? first：RecoveryStart，second：RecoveryEnd，third：CheckPointLSN
     */
    fun readOlapControl(controlFilePath: String): Triple<Long, Long, Long>? {
        val controlFile = fileSafeConstructor(controlFilePath)
        return if (controlFile.exists()) {
            val olapControlFile = OlapControlFile.readOlapControl(controlFilePath)
            val controlConfig = olapControlFile.controlConfig
            Triple(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN, controlConfig.checkPointLSN)
        } else
            null
    }

    /**
     * 更新OLAP控制文件
     * @param controlFilePath String
     * @param recoveryStartLSN Long
     * @param recoveryEndLSN Long
     * @param checkPointLSN Long
     */
    fun updateOlapControl(controlFilePath: String, recoveryStartLSN: Long, recoveryEndLSN: Long, checkPointLSN: Long) {
        // The header is a new ControlHead, not the one already in the file.
        val controlFile = OlapControlFile(ControlConfig(recoveryStartLSN, recoveryEndLSN, checkPointLSN), ControlHead())
        controlFile.save(controlFilePath, true)
    }
    /**
     * 解析redo日志
     * @param startLSN Long
     * @param endLSN Long
     * @param redoPath String
     * @param parseFilePath String
     */
    fun parseRedo(startLSN: Long, endLSN: Long, redoPath: String, parseFilePath: String) {
        RedoParser(startLSN, endLSN, redoPath, parseFilePath).parse()
    }

    /**
     * 全量备份
     * @param databasePath String
     * @param backupPath String
     */
    fun totalBackup(databasePath: String, backupPath: String) {
        val metadata = OlapMetadata.ReadFrom(databasePath)
        // use closes the workspace even when the backup throws.
        OlapWorkspace(metadata, databasePath).use { olapWorkspace ->
            val backupDir = fileSafeConstructor(backupPath)
            // An existing file at backupPath is rejected. A missing directory is created with its
            // parents.
            if(backupDir.isFile) throw RuntimeException("$backupPath is a file, but required a directory.")
            if(!backupDir.exists())
                backupDir.mkdirs()
            // The backup runs inside a cancellable scope.
            CancellableToken.withCancellable({
                OlapBackup.backup(olapWorkspace, backupPath)
            })
        }
    }

    /**
     * 全量恢复
     * @param backupPath String
     * @param databasePath String
     */
    fun totalRecovery(backupPath: String, databasePath: String) {
        // use closes the workspace even when recovery throws.
        OlapWorkspace(OlapMetadata.ReadFrom(databasePath), databasePath).use {
            CancellableToken.withCancellable({
                OlapRecovery.recovery(it, backupPath)
            })
        }
    }
}
