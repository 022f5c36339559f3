/*
 * Restores an OLAP workspace from a backup directory and then replays redo logs up to the last
 * recorded backup point. recoveryAndReplay reads the last backup record. A full backup is restored
 * directly. An incremental one restores the latest full backup, if there is one, then copies redo
 * and recovery files into a temporary directory and replays them. The companion's recovery
 * restores each cube from its ".backup" file on a shared thread pool, and replayRedo polls a
 * ReplayCoordinator until the read page reaches the end LSN. A control file with the final page
 * and checkpoint is written last.
 */
package kd.bos.olapServer2.replication

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.backup.CubeRecovery
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

class OlapRecovery(
    private val replicationWorkspace: ReplicationWorkspace,
    backupPath: String
) {
    /**
     * Target of every restore and replay; replayRedo reaches the same workspace through
     * replicationWorkspace.
     */
    private val olapWorkspace = replicationWorkspace.olapWorkspace
    private val backupRecordWorkspace = BackupRecordWorkspace.create(backupPath)
    fun recoveryAndReplay(){
        val lastRecord = backupRecordWorkspace.getLastPoint()
        if (lastRecord != null) {
            val replayStartPage: Long
            val replayEndPage: Long
            // Equal start and end pages mark a full backup. For example, a record with start = end
            // = 120 restores that backup and leaves 120 as the completed page.
            if (lastRecord.start == lastRecord.end) {
                //如果最后一次备份是完整备份,则需要将全量备份完全恢复
                require(lastRecord.end >= 0)
                replayEndPage = lastRecord.end
                recovery(olapWorkspace, Paths.get(backupRecordWorkspace.backupPath, lastRecord.name).toString())
            } else {
                //如果最后一次备份是增量备份,则应该基于最后一次完整备份做 (上次完整备份点到最后一次备份点)增量redo(需要将最后一次备份的恢复记录的重做日志先保存)-重做,得到最终结果
                replayEndPage = lastRecord.end;
                // An incremental end page must be positive, since the replay range below must end
                // after its start.
                require(replayEndPage > 0)
                val total = backupRecordWorkspace.getLastTotalBackup()
                // Replay begins at the page of the latest full backup, or at page 0 when none
                // exists. With a full backup at 100 and a last record ending at 250, pages 100 to
                // 250 are replayed.
                replayStartPage = if (total != null) {
                    recovery(olapWorkspace, Paths.get(backupRecordWorkspace.backupPath, total.name).toString())
                    require(total.start == total.end)
                    total.start
                } else {
                    0
                }
                incrementRecovery(backupRecordWorkspace, replayStartPage, replayEndPage)
            }

            // Runs only after the restore and any replay have returned without throwing.
            saveControlFile(olapWorkspace.rootPath, replayEndPage, lastRecord.checkPoint)
        } else {
            // Having no backup record at all is an error rather than a no-op.
            throw Res.getRuntimeException(Res.OlapRecoveryException_2, backupRecordWorkspace.backupPath)
        }
    }

    private fun saveControlFile(path: String, completeLsn: Long, checkPointLsn: Long) {
        // completeLsn is written as both recovery start and end, so no replay range remains.
        // replayRedo returns at once for such a config.
        OlapControlFile(ControlConfig(completeLsn, completeLsn, checkPointLsn), ControlHead()).save(path)
    }

    private fun incrementRecovery(backupRecordWorkspace: BackupRecordWorkspace, replayStart: Long, replayEnd: Long) {
        // Rejects an empty or reversed range, or a non-positive end, before any files are copied.
        if (replayEnd <= replayStart || replayEnd <= 0)
            throw Res.getIllegalArgumentException(Res.OlapRecoveryException_3, replayStart, replayEnd)
        // The temporary directory lives under the workspace root, and the finally block deletes it
        // even when copying or replay fails.
        val tmpRedoDir = File(FileTools.getTempPath(olapWorkspace.rootPath))
        try {

            val tmpRedoPath = tmpRedoDir.path
            // Both redo logs and recovery files for the range must be in the temporary directory
            // before replay reads it.
            backupRecordWorkspace.copyRedo(replayStart, replayEnd, tmpRedoPath)
            backupRecordWorkspace.copyRecoveryFilesFromBackup(replayStart, replayEnd, tmpRedoPath)
            incrementRecovery(tmpRedoPath, replayStart, replayEnd)
        } finally {
            FileTools.deleteDir(tmpRedoDir)
        }
    }

    private fun incrementRecovery(toPath: String, replayStart: Long, replayEnd: Long) {
        if (replayStart >= replayEnd)
            throw Res.getIllegalArgumentException(Res.OlapRecoveryException_3, replayStart, replayEnd)

        // The checkpoint starts at -1 for this replay.
        val replayConfig = ControlConfig(replayStart, replayEnd, -1)
        replayRedo(replicationWorkspace, replayConfig, toPath,true)
    }

    companion object {
        fun recovery(olapWorkspace: OlapWorkspace, sourceTotalBackupPath: String) {
            // Fails before any thread starts if the workspace already has cubes, the backup path
            // is missing or the control file records a recovery range.
            checkTotalRecovery(olapWorkspace, sourceTotalBackupPath)

            // The pool size is the smaller of the processor count and 4.
            val core = if (availableProcessors < 4) availableProcessors else 4
            val pool = ThreadPoolExecutor(core, core, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>(), DefaultThreadFactory("totalRecoveryThread-"))
            val futureList = ArrayList<Future<Unit>>()

            val metadata = OlapMetadataBuilder.readFrom(sourceTotalBackupPath)
            // The caller's context is captured here because each worker builds its own context
            // from it.
            val mainOlapContext = OlapContext.currentContext
            metadata.cubes.forEach { entry ->
                val name = entry.name
                val sourcePath = Paths.get(sourceTotalBackupPath, "$name.backup").toFile()
                val future = pool.submit<Unit> {
                    OlapContext.newContext(mainOlapContext, {
                        // Each task checks the shared continuation token before opening its file.
                        CancellableToken.continueToken.canContinue()
                        if (!sourcePath.exists()) {
                            throw Res.getRuntimeException(Res.OlapWorkspaceException_7, sourcePath)
                        }
                        //还原时保留原备份文件里的cubeId
                        DataInputStream(FileInputStream(sourcePath)).use { fromStream ->
                            val cubeRecovery = CubeRecovery(olapWorkspace, name, olapWorkspace.rootPath, fromStream, entry.id)
                            cubeRecovery.recovery()
                            // Moves the cube's transaction version to the transaction id the
                            // restore reports.
                            olapWorkspace.getCubeWorkspace(name).transactionManager.updateVersion(cubeRecovery.transactionId)
                        }

                        //校验id与name一致
                        val newCubeName = olapWorkspace.metadata.cubes.tryGetCubeNameById(entry.id)
                        // After restore, the id must resolve to a cube name in the workspace
                        // metadata, and that name must match the backup entry.
                        if (newCubeName == null){
                            throw Res.getRuntimeException(Res.OlapWorkspaceException_8, entry.id, entry.name)
                        }else if (name != newCubeName){
                            throw Res.getRuntimeException(Res.OlapWorkspaceException_9, entry.id, entry.name, newCubeName)
                        }
                    }, catchAction = {
                        OlapContext.tryGetContext(ICancellable::class.java)?.cancel(it)
                    })
                }
                futureList.add(future)
            }
            // get() waits in submission order; a failure has cancelled the shared token instead.
            futureList.forEach {
                it.get()
            }

            // Shutdown waits at most 60 seconds for the threads to end.
            pool.shutdown()
            pool.awaitTermination(60, TimeUnit.SECONDS)

            // Runs after every future has completed; it keeps or discards the restored cubes.
            dealOlapRecoveryExceptionResource(olapWorkspace, sourceTotalBackupPath)
        }

        private fun dealOlapRecoveryExceptionResource(olapWorkspace: OlapWorkspace, sourceTotalBackupPath: String) {
            val totalBackupJsonFile = Paths.get(sourceTotalBackupPath, "index.json").toFile()
            val targetJsonFile = Paths.get(olapWorkspace.rootPath, totalBackupJsonFile.name).toFile()

            // The token decides the outcome. On failure, index.json is removed from the workspace,
            // every loaded cube is closed and its directory deleted, metadata is reloaded, and the
            // error is rethrown.
            try {
                CancellableToken.continueToken.canContinue()
            } catch (e: Throwable) {
                if (targetJsonFile.exists()) {
                    val deleted = targetJsonFile.delete()
                    if (!deleted){
                        throw IllegalArgumentException("olap recovery error,delete ${targetJsonFile.name} failed.")
                    }
                }

                olapWorkspace.loadedWorkspaces.forEach {
                    it.close()
                    val path = Paths.get(olapWorkspace.rootPath, it.metadata.name).toFile()
                    val deleteDir = FileTools.deleteDir(path)
                    if (!deleteDir){
                        throw IllegalArgumentException("olap recovery error,delete directory ${path.name} failed.")
                    }
                }
                olapWorkspace.reloadOlapMetadata()
                throw e
            }
            // index.json is copied into the workspace only after all cubes were restored, then
            // metadata is reloaded from it.
            totalBackupJsonFile.copyTo(targetJsonFile, overwrite = true)
            olapWorkspace.reloadOlapMetadata()
        }

        private fun checkTotalRecovery(olapWorkspace: OlapWorkspace, totalBackupPath: String) {
            // A full restore needs an empty workspace.
            if (olapWorkspace.metadata.cubes.count != 0)
                throw Res.getRuntimeException(Res.OlapWorkspaceException_2)

            if (!File(totalBackupPath).exists())
                throw Res.getRuntimeException(Res.OlapWorkspaceException_5, totalBackupPath)
            val controlFile = OlapControlFile.readControlConfig(olapWorkspace.rootPath)
            // Both recovery LSNs in the existing control file must be 0, which means no earlier
            // recovery range is recorded.
            if (controlFile.controlConfig.recoveryStartLSN != 0L || controlFile.controlConfig.recoveryEndLSN != 0L)
                throw Res.getRuntimeException(Res.OlapWorkspaceException_6, olapWorkspace.rootPath, controlFile.controlConfig.recoveryStartLSN, controlFile.controlConfig.recoveryEndLSN)

        }

        /**
         * Returns the checkpoint that the slave context holds once replay finishes.
         */
        fun replayRedo(workspace: ReplicationWorkspace, controlConfig: ControlConfig, redoPath: String,isIncrement:Boolean = false): Long {
            val slaveContext = SlaveLSNContext(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN, controlConfig.checkPointLSN)
            // When start equals end, for example 120 and 120, the stored checkpoint is returned
            // without starting a coordinator.
            if (controlConfig.recoveryStartLSN == controlConfig.recoveryEndLSN) {
                return slaveContext.checkPoint
            }
            val cube = workspace.olapWorkspace
            val logger = workspace.logger
            val replayCoordinator = ReplayCoordinator(cube, slaveContext, redoPath, logger = logger, isIncrement = isIncrement)
            replayCoordinator.start()
            // Polls every 10 ms with no timeout. The loop leaves only when the coordinator reports
            // an error or the next read page reaches the end LSN.
            while (true) {
                if (replayCoordinator.isError) {
                    replayCoordinator.close()
                    throw Res.getRuntimeException(Res.ReplicationManagerException_1)
                }
                // Only an exact match with the end LSN ends the wait.
                if (slaveContext.nextReadPage == controlConfig.recoveryEndLSN) {
                    break
                }
                Thread.sleep(10)
            }
            replayCoordinator.close()
            return slaveContext.checkPoint
        }
    }
}
