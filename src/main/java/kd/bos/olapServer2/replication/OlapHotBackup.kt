package kd.bos.olapServer2.replication

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

/**
 * Produces a new total backup by restoring the previous total plus redo increments into a scratch
 * workspace, then backing that workspace up.
 */
class OlapHotBackup(private val backupRecordWorkspace: BackupRecordWorkspace) {

    /**
     * Example: last total ends at 100, backupPoint 250: increments cover 100..250 and the new
     * total is recorded as 250..250.
     */
    fun totalBackup(databasePath: String, backupPoint: Long, checkPoint: Long, redoPath: String) {
        //back up to this folder
        val backupPath = backupRecordWorkspace.backupPath
        //Temporary cache base directory of file during backup
        var tempDir:File? = null

        var hotTotalBackupDir: File? = null
        try {
            /**
             * Find out the latest total backup in the database
             * 1. If it is a zero empty total record, increment files are built from the oldest redo log
             * 2. Otherwise, use that total backup as the base, and build increment files from lastBackupPosition to backupPoint
             */
            val lastTotalRecord = backupRecordWorkspace.getLastTotalBackupWithZero()
            // With no record at all, position 0 is used, so the call either returns early or fails
            // below.
            var lastBackupPosition = if (lastTotalRecord == null) 0L else lastTotalRecord.end
            // A backupPoint behind the last total would rebuild older state, so it is rejected.
            require(backupPoint >= 0L && backupPoint >= lastBackupPosition) // verify the input parameters
            // Nothing has been logged since the last total backup, so no new backup is made.
            if (lastBackupPosition == backupPoint) {
                //go back directly
                return
            }
            tempDir = File(FileTools.getTempPath(databasePath))

            val tempDirDatabasePath = Paths.get(tempDir.path, "tmpDatabase").toString()
            FileTools.autoMakeDir(tempDirDatabasePath)

            // Temporary OLAP Service Instance
            var tmpOlapWorkspace: ReplicationWorkspace? = null
            try {
                tmpOlapWorkspace = ReplicationWorkspace.createNoneWorkspace(tempDirDatabasePath)

                // Generates the LSN of all files to a new location
                var isZeroTotal = false
                if (lastTotalRecord != null) {
                    isZeroTotal = backupRecordWorkspace.isZeroEmptyTotalRecord(lastTotalRecord)
                }
                if (isZeroTotal) {
                    // There are no full backups in the database
                    // back up from the oldest redo
                    buildIncrementFilesFromRedo(tempDir, backupPoint, checkPoint, redoPath)
                } else if (lastTotalRecord != null) {
                    // There are full backups in the old database
                    // Use the last backup as the base
                    buildHotBackup(tempDir, backupPath, lastTotalRecord, lastBackupPosition, backupPoint, checkPoint, redoPath)
                } else {
                    // Reached only when there is no backup record but backupPoint is past 0.
                    throw Res.getRuntimeException(Res.olapBackupException_1, backupPath)
                }

                /**
                 * Restore into the temporary workspace
                 */
                OlapRecovery(tmpOlapWorkspace, tempDir.path).recoveryAndReplay()

                /**
                 * Back up the restored database
                 */
                hotTotalBackupDir = backupRecordWorkspace.getBackupDir(BackupType.Total)
                FileTools.autoMakeDir(hotTotalBackupDir.path)

                tmpOlapWorkspace.olapWorkspace.let { OlapBackup.backup(it, hotTotalBackupDir.path) }
                // Start and end are both backupPoint, which marks this as a total backup.
                // buildHotBackup requires that mark when this backup later serves as a base.
                val controlFile = OlapControlFile(ControlConfig(backupPoint, backupPoint, checkPoint), ControlHead())
                controlFile.save(hotTotalBackupDir.path)

                /**
                 * Record the new total backup
                 */
                this.backupRecordWorkspace.writeBackupRecord(hotTotalBackupDir.name, backupPoint, backupPoint, checkPoint)
            } finally {
                tmpOlapWorkspace?.close()
                tmpOlapWorkspace?.olapWorkspace?.close()
            }
        } catch (ex: Exception) {
            // The record is written last, so a failure leaves no record pointing at this
            // half-filled directory.
            if (hotTotalBackupDir != null) FileTools.deleteDir(hotTotalBackupDir)
            throw ex
        } finally {
            // The scratch copy is removed on success and on failure.
            if(tempDir != null) {FileTools.deleteDir(tempDir)}
        }

    }

    /**
     * No total backup exists: build the increment files from the oldest redo log file
     */
    private fun buildIncrementFilesFromRedo(tempDir: File, backupPoint: Long, checkPoint: Long, redoPath: String) {
        // With no base backup, replay must start from the redo file at LSN 0.
        val zeroRedoFile = File(Paths.get(redoPath, LSNUtil.getFileName(0L)).toString())
        if (zeroRedoFile.exists() && zeroRedoFile.length() > 0L) {
            val tmpBackupRecord: BackupRecordWorkspace = BackupRecordWorkspace.create(tempDir.toString())
            OlapBackup.buildIncrementFiles(tmpBackupRecord, 0L, backupPoint, checkPoint, redoPath)
        } else {
            throw RuntimeException("hot totalBackup error,not find zero redo file and zero lsn.control file")
        }
    }

    private fun buildHotBackup(tempDir: File, backupPath: String, lastPoint: BackupRecord, beginPoint: Long, backupPoint: Long, checkPoint: Long, redoPath: String) {
        /**
         * There are full backups in the old database
         * 1. Use the last full backup as the base
         */
        require(lastPoint.start == lastPoint.end) { "error,buildHotBackup must total backup record." }

        // The first step is to copy the backup file to a temporary directory as the backup basis
        val lastTotalBackup = Paths.get(backupPath, lastPoint.name).toString()

        // listFiles returns null when the path is missing or is not a directory.
        val files = File(lastTotalBackup).listFiles()
        require(files != null && files.isNotEmpty()) { "error,total backup directory files is empty." }
        val targetTotalBackupPath = Paths.get(tempDir.path, lastPoint.name).toString()
        FileTools.autoMakeDir(targetTotalBackupPath)
        // The temporary work record
        val tmpBackupRecord: BackupRecordWorkspace = BackupRecordWorkspace.create(tempDir.toString())

        for (file in files) {
            val sourceFile = Paths.get(lastTotalBackup, file.name)
            val targetFile = Paths.get(targetTotalBackupPath, file.name)
            Files.copy(sourceFile, targetFile)
        }
        // The copied base is recorded as a total at beginPoint, so the increments chain on from
        // it.
        tmpBackupRecord.writeBackupRecord(lastPoint.name, beginPoint, beginPoint, checkPoint)

        /**
         * Build the increment files from beginPoint to backupPoint
         */
        OlapBackup.buildIncrementFiles(tmpBackupRecord, beginPoint, backupPoint, checkPoint, redoPath)
    }

}
