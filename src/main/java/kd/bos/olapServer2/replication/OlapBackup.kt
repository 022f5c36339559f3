/*
 * Makes full and incremental backups of an OLAP workspace into directories handed out by a
 * BackupRecordWorkspace, and records each finished backup there. A full backup writes one .backup
 * file per cube in parallel, then copies index.json and saves a control file whose three points
 * all equal the backup point. An incremental backup copies the redo files that span from a begin
 * point to the backup point, plus recovery files. In every path, a failure deletes the partly
 * built directory before rethrowing. The backup record is written only as the last step.
 */
package kd.bos.olapServer2.replication

import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.backup.CubeBackup
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

class OlapBackup(private val backupRecordWorkspace: BackupRecordWorkspace) {

    companion object {
        fun backup(olapWorkspace: OlapWorkspace, backupPath: String) {
            // Caps the pool at four threads: 2 processors give 2 threads, and 16 give 4.
            val threadCount = if (availableProcessors < 4) availableProcessors else 4
            val threadPool = ThreadPoolExecutor(
                threadCount,
                threadCount,
                0,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(),
                DefaultThreadFactory("totalBackupThread-")
            )
            val jobs: MutableList<Future<Unit>> = mutableListOf()
            val rootPath = olapWorkspace.rootPath
            // Captured on the calling thread and passed to newContext, so each pool thread runs
            // its cube under the caller's context.
            val mainOlapContext = OlapContext.currentContext
            olapWorkspace.metadata.cubes.forEach {
                val metaCubeName = it.name
                jobs.add(threadPool.submit<Unit> {
                    OlapContext.newContext(mainOlapContext, {
                        // Checked before each cube starts, so queued cubes can stop once an
                        // earlier failure has cancelled the request.
                        CancellableToken.continueToken.canContinue()
                        try {
                            val backupFilePath = Paths.get(backupPath, "$metaCubeName.backup").toString()
                            val backupFile = fileSafeConstructor(backupFilePath)
                            // The cube's backup file is written inside enterRead, using the cube
                            // workspace and read dispatcher that it supplies.
                            olapWorkspace.enterRead(metaCubeName) { cubeWorkspace, readDispatcher ->
                                backupFile.safeOutputStream().use {
                                    CubeBackup(cubeWorkspace, it, readDispatcher, rootPath).use {
                                        it.backup()
                                    }
                                }
                            }
                        } catch (ex: Exception) {
                            // Wraps the error with the cube name, so the message identifies which
                            // cube failed.
                            throw OlapRuntimeException("backup %s failed. %s".format(metaCubeName, ex.message), metaCubeName, ex)
                        }
                    }, catchAction = { ex ->
                        // cancel the surrounding request if it supports cancellation
                        OlapContext.tryGetContext(ICancellable::class.java)?.cancel(ex)
                    })
                })
            }
            // get() waits in submission order. A failed cube job cancels the request instead of
            // throwing, so the canContinue() below stops before index.json is copied.
            jobs.forEach { it.get() }
            // Every job has already finished through get(), so shutdown and the 60-second wait
            // only release the pool threads.
            threadPool.shutdown()
            threadPool.awaitTermination(60, TimeUnit.SECONDS)

            CancellableToken.continueToken.canContinue()
            //save index.json
            val indexFile = Paths.get(rootPath, "index.json").toFile()
            val targetIndexFile = Paths.get(backupPath, indexFile.name).toFile()
            // copyTo is called without overwrite, so an index.json already in the target directory
            // makes the backup throw.
            indexFile.copyTo(targetIndexFile)
        }

        /**
         * Walks redo files by file LSN, from the file holding beginPoint through the file holding
         * backupPoint, inclusive. When both points fall in the same file, exactly one file is
         * copied.
         */
        fun buildIncrementFiles(backupRecordWorkspace: BackupRecordWorkspace, beginPoint: Long, backupPoint: Long, checkPoint: Long, redoPath: String) {
            var incrementDir: File? = null
            try {
                incrementDir = backupRecordWorkspace.getBackupDir(BackupType.Increment)
                val incrementPath = incrementDir.path
                FileTools.autoMakeDir(incrementPath)
                val beginFileLSN = LSNUtil.fileLSN(beginPoint)
                val lastFileLSN = LSNUtil.fileLSN(backupPoint)
                var fileLSN = beginFileLSN
                while (fileLSN <= lastFileLSN) {
                    val fileName = LSNUtil.getFileName(fileLSN)
                    val fromFilePath = Paths.get(redoPath, fileName)
                    // A missing redo file aborts the copy, and the catch block below removes the
                    // incomplete increment directory.
                    if (!fromFilePath.toFile().exists()) {
                        throw Res.getRuntimeException(Res.ReplicationSlaveException_1, fileName)
                    }
                    val toFilePath = Paths.get(incrementPath, fileName)
                    // Files.copy with no options throws if the target already exists.
                    Files.copy(fromFilePath, toFilePath)
                    fileLSN = LSNUtil.nextFileLSN(fileLSN)
                }
                backupRecordWorkspace.copyRecoveryFilesToBackup(redoPath, beginPoint, backupPoint)
                // Written only after all files are in place, so a record never refers to a
                // half-copied directory.
                backupRecordWorkspace.writeBackupRecord(incrementDir.name, beginPoint, backupPoint, checkPoint)
            } catch (ex: Exception) {
                incrementDir?.apply {
                    FileTools.deleteDir(this)
                }
                throw ex
            }
        }
    }

    fun initTotalBackup(olapWorkspace: OlapWorkspace, backupPoint: Long) {
        // This first full backup requires at least one cube.
        require(olapWorkspace.metadata.cubes.count > 0)
        var totalDir: File? = null
        try {
            totalDir = backupRecordWorkspace.getBackupDir(BackupType.Total)
            val totalPath = totalDir.path
            FileTools.autoMakeDir(totalPath)
            backup(olapWorkspace, totalPath)
            // All three control points are set to backupPoint, since a full backup starts and ends
            // at the same point.
            OlapControlFile(ControlConfig(backupPoint, backupPoint, backupPoint), ControlHead()).save(totalPath)
            backupRecordWorkspace.writeBackupRecord(totalDir.name, backupPoint, backupPoint, backupPoint)
        } catch (ex: Exception) {
            totalDir?.apply {
                FileTools.deleteDir(this)
            }
            throw ex
        }
    }

    fun totalBackup(olapWorkspace: OlapWorkspace, backupPoint: Long) {
        var totalDir: File? = null
        try {
            // With no earlier full backup, the last point counts as 0, so any non-negative
            // backupPoint is accepted.
            val lastPoint = backupRecordWorkspace.getLastTotalBackup()?.end ?: 0L
            require(backupPoint >= 0 && lastPoint <= backupPoint)
            // Returns before a directory is created, so the catch block has nothing to delete in
            // this case.
            if (lastPoint == backupPoint) {
                return
            }
            totalDir = backupRecordWorkspace.getBackupDir(BackupType.Total)
            val totalPath = totalDir.path
            FileTools.autoMakeDir(totalPath)
            backup(olapWorkspace, totalPath)
            OlapControlFile(ControlConfig(backupPoint, backupPoint, backupPoint), ControlHead()).save(totalPath)

            backupRecordWorkspace.writeBackupRecord(totalDir.name ,backupPoint, backupPoint, backupPoint)
        } catch (ex: Exception) {
            totalDir?.apply {
                FileTools.deleteDir(this)
            }
            throw ex
        }
    }

    fun incrementBackup(backupPoint: Long, checkPoint: Long, redoPath: String) {
        // Starts from the end of the last recorded backup of any type. For example, last end 500
        // and backupPoint 800 copy the files from fileLSN(500) through fileLSN(800).
        val lastPoint = backupRecordWorkspace.getLastPoint()?.end ?: 0L
        require(backupPoint >= 0 && lastPoint <= backupPoint)
        if (lastPoint == backupPoint) {
            return
        }
        buildIncrementFiles(backupRecordWorkspace, lastPoint, backupPoint, checkPoint, redoPath)
    }


}
