/*
 * Rebuilds one cube as it stood at a given time inside a temporary workspace, then streams a
 * backup of that rebuilt state to the caller's output stream. backup() restores the last total
 * backup taken before the time, once its header passes the check against ignoreTidSet. It then has
 * prepareRedo gather redo and recovery files into a temporary redo directory and replays them from
 * startLsn to endLsn. The temporary directory is shared by every step and is removed only by
 * close(), so callers run backup() and then close().
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.backup.CubeBackup
import kd.bos.olapServer2.backup.CubeRecovery
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.readByteArray
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

import kotlin.io.use

internal class TimeCubeBackup(olapWorkspace: OlapWorkspace,
                              private val backupPath: String,
                              private val redoPath: String,
                              private val cubeName: String,
                              private val time: Long,
                              private val ignoreTidSet: HashSet<Long>,
                              private val outputStream: OutputStream) : Closeable {
    /**
     * Resolved at construction; its id and name feed both the recovery of the total backup and the
     * redo replay.
     */
    private val cubeEntry: CubeEntry = olapWorkspace.metadata.cubes[cubeName]

    /**
     * Scratch area under the workspace root; it holds the temporary workspace and tmpRedo, and
     * close() deletes it.
     */
    private val tmpDir: String = FileTools.getTempPath(olapWorkspace.rootPath)

    /**
     * Created eagerly so the directory exists before prepareRedo copies any redo file into it.
     */
    private val tmpRedoDirPath: String = Paths.get(this.tmpDir, "tmpRedo").also { FileTools.autoMakeDir(it.toString()) }.toString()

    fun backup() {
        // The temporary workspace is closed by use even when recovery or replay throws.
        OlapWorkspace(OlapMetadata.ReadFrom(tmpDir), tmpDir).use { tmpOlapWorkspace ->
            val backupRecordWorkspace = BackupRecordWorkspace.create(backupPath)

            val lastTotalBackupBeforeThis = backupRecordWorkspace.getLastTotalBackupBefore(time)
            // -1 marks that there is no earlier total backup, so replay has to start from the
            // beginning of the redo log.
            var startLsn = lastTotalBackupBeforeThis?.start ?: -1L
            // The cube's file sits at backupPath/<record name>/<cubeName>.backup.
            val cubeBackupFile = lastTotalBackupBeforeThis?.run {
                File(backupPath, Paths.get(name, cubeName + ".backup").toString())
            }

            // Without this file the temporary cube starts empty, and only replayed redo can create
            // it.
            if (cubeBackupFile != null && cubeBackupFile.exists()) {
                // The header is checked in its own stream before CubeRecovery opens the file again
                // from the start.
                validateBackupFileTransactionVersion(cubeBackupFile)
                DataInputStream(BufferedInputStream(FileInputStream(cubeBackupFile))).use {
                    val recovery = CubeRecovery(tmpOlapWorkspace, cubeName, tmpOlapWorkspace.rootPath, it, cubeEntry.id)
                    recovery.recovery()
                    // Carries the restored transaction id into the temporary cube, so replayed
                    // transactions continue from it.
                    tmpOlapWorkspace.getCubeWorkspace(cubeName).transactionManager.updateVersion(recovery.transactionId)
                }
            }

            // Maps "no total backup" to LSN 0. A total backup that starts at 0 also stays 0, and
            // prepareRedo then treats it as having no earlier backup.
            startLsn = if (startLsn != -1L) startLsn else 0L

            val endLsn = prepareRedo(backupRecordWorkspace, startLsn)

            // An empty range (endLsn equal to startLsn) skips replay, leaving the restored backup
            // as it is.
            if (endLsn > startLsn) {
                // Replay is bounded by time and skips the transactions in ignoreTidSet.
                ReplayCubeCommitted(tmpOlapWorkspace, SlaveLSNContext(startLsn, endLsn, -1L), tmpRedoDirPath, cubeEntry.id, cubeEntry.name, time, ignoreTidSet).replay()
            }

            // The cube can still be missing when no total backup existed and the replayed redo
            // never created it.
            tmpOlapWorkspace.tryGet(cubeName)
                    ?:throw Res.getRuntimeException(Res.ReplayCubeException_1, TimeUtil.toDateString(time), cubeName)

            // The backup runs under the read lock that enterRead supplies.
            tmpOlapWorkspace.enterRead(cubeName) { cubeWorkspace, lock ->
                CubeBackup(cubeWorkspace, outputStream, lock, tmpOlapWorkspace.rootPath).backup()
            }
        }
    }

    /**
     * Picks the source of redo for the range from startLsn, based on the first backup record after
     * time, copies it into tmpRedoDirPath and returns the end LSN to replay to.
     */
    private fun prepareRedo(backupRecordWorkspace: BackupRecordWorkspace, startLsn: Long): Long {
        // Strictly greater than 0, so a total backup starting at LSN 0 follows the "no earlier
        // backup" branches.
        val isPreTotalBackup = startLsn > 0

        val nextFirstBackupRecordAfterThis = backupRecordWorkspace.getFirstRecordAfter(time)

        val endLsn = when {
            // No later record exists, so everything still present in the live redo directory is
            // used, up to its last written byte.
            nextFirstBackupRecordAfterThis == null -> {
                //startLsn to endLsn for the last total backup dir and copy redo to tmpRedo
                findEndLsnAndCopyRedo(redoPath, tmpRedoDirPath, startLsn).also {
                    if (it > startLsn) {
                        BackupRecordWorkspace.copyRecoveryFiles(redoPath, startLsn, it, tmpRedoDirPath)
                    }
                }
            }
            else -> {
                val endLsn = nextFirstBackupRecordAfterThis.end
                // In this code a record whose start equals its end is handled as a total backup.
                val isAfterTotalBackup = nextFirstBackupRecordAfterThis.start == nextFirstBackupRecordAfterThis.end

                // The later record has to end past the replay start; if not, require throws
                // IllegalArgumentException.
                require(endLsn > startLsn)

                when {
                    isPreTotalBackup -> {
                        when {
                            // The next record is a total backup, so the live redo directory must
                            // still hold data through endLsn.
                            isAfterTotalBackup -> {
                                //startLsn to endLsn for the last total backup dir and copy redo to tmpRedo
                                findEndLsnAndCopyRedo(redoPath, tmpRedoDirPath, startLsn, endLsn).also {
                                    require(it >= endLsn)
                                    if (endLsn > startLsn) {
                                        BackupRecordWorkspace.copyRecoveryFiles(redoPath, startLsn, endLsn, tmpRedoDirPath)
                                    }
                                }
                            }
                            else -> {
                                // copy redo in backup dir and copy recovery files to tmpRedo
                                copyRedoFromBackupDir(backupRecordWorkspace, startLsn, endLsn, tmpRedoDirPath)
                            }
                        }
                    }
                    else -> {
                        when {
                            // A later record starting at 0 means the live redo covers the whole
                            // range from the beginning.
                            nextFirstBackupRecordAfterThis.start == 0L -> {
                                findEndLsnAndCopyRedo(redoPath, tmpRedoDirPath, startLsn, endLsn).also {
                                    require(it >= endLsn)
                                    if (endLsn > startLsn) {
                                        BackupRecordWorkspace.copyRecoveryFiles(redoPath, startLsn, endLsn, tmpRedoDirPath)
                                    }
                                }
                            }
                            // Archived increments are copied up to the last increment's end, and
                            // live redo continues from there. Example: an increment 500..900 and
                            // endLsn 1500 take 0..900 from the backup store and 900..1500 from
                            // redoPath.
                            isAfterTotalBackup -> {
                                val lastIncrementBackupBeforeTime = backupRecordWorkspace.getLastIncrementBackupBefore(time)

                                var realStart = 0L
                                if (lastIncrementBackupBeforeTime != null) {
                                    if (lastIncrementBackupBeforeTime.start > 0L) {
                                        copyRedoFromBackupDir(backupRecordWorkspace,  realStart, lastIncrementBackupBeforeTime.end, tmpRedoDirPath)
                                        realStart = lastIncrementBackupBeforeTime.end
                                    }
                                }

                                findEndLsnAndCopyRedo(redoPath, tmpRedoDirPath, realStart, endLsn).also {
                                    require(it >= endLsn)
                                    if (endLsn > realStart) {
                                        BackupRecordWorkspace.copyRecoveryFiles(redoPath, realStart, endLsn, tmpRedoDirPath)
                                    }
                                }
                            }
                            else -> {
                                // copy redo in backup dir and copy recovery files to tmpRedo
                                copyRedoFromBackupDir(backupRecordWorkspace, startLsn, endLsn, tmpRedoDirPath)
                            }
                        }
                    }
                }

                endLsn
            }
        }

        // -1 means no usable end was found for startLsn.
        if (endLsn == -1L) {
            throw Res.getRuntimeException(Res.TimeCubeBackupException_1, startLsn)
        }

        return endLsn
    }

    /**
     * Takes both the archived redo and its recovery files from the backup store rather than from
     * redoPath.
     */
    private fun copyRedoFromBackupDir(backupRecordWorkspace: BackupRecordWorkspace, startLsn: Long, endLsn: Long, targetPath: String) {
        backupRecordWorkspace.copyRedo(startLsn, endLsn, targetPath)
        BackupRecordWorkspace.copyRecoveryFiles(backupPath, startLsn, endLsn, targetPath)
    }

    /**
     * Reads the 23-byte header and maps it to a format version. Versions 3 to 5 store a
     * transaction id as a long right after the header.
     */
    private fun validateBackupFileTransactionVersion(backupFile: File): Unit {
        DataInputStream(BufferedInputStream(FileInputStream(backupFile))).use {
            val headerByte = ByteArray(23)
            val len = it.readByteArray(headerByte)

            // A file shorter than the header is rejected with the same error as an unknown header.
            if (len != 23) {
                throw RuntimeException(Res.CubeRecoveryException_2)
            }

            val fileVersion = when (String(headerByte)) {
                "Kingdee Shrek backup v1" -> 1
                BackupConstant.backupFileHeader_v2 -> 2
                BackupConstant.backupFileHeader_v3 -> 3
                BackupConstant.backupFileHeader_v4 -> 4
                BackupConstant.backupFileHeader_v5 -> 5
                else -> {
                    throw RuntimeException(Res.CubeRecoveryException_2)
                }
            }

            // Versions 1 and 2 yield -1, so the check below cannot pass and the method throws.
            val transactionVersion = when (fileVersion) {
                3, 4, 5 -> it.readLong()
                else -> -1L
            }

            if (transactionVersion > 0L) {
                // Passes only if every ignored tid is greater than the backup's transaction id; an
                // empty set passes. Example: with id 100, {120, 130} passes and {90} throws.
                if (!ignoreTidSet.any { tid -> tid <= transactionVersion }) {
                    return
                }
            }

            throw Res.getIllegalArgumentException(Res.TimeCubeBackupException_2, ignoreTidSet.joinToString(","), transactionVersion)
        }
    }

    /**
     * Deletes the whole scratch directory, including tmpRedo and the temporary workspace files.
     */
    override fun close() {
        FileTools.deleteDir(File(tmpDir))
    }

    companion object {
        /**
         * Copies the redo files covering startLsn from sourcePath to targetPath and returns the end lsn reached.
         */
        fun findEndLsnAndCopyRedo(sourcePath: String, targetPath: String, startLsn: Long, endLsn: Long = -1L): Long {
            // -1 means open-ended, and the end then becomes the last byte written in the redo
            // files.
            if (endLsn != -1L) {
                if (endLsn <= startLsn) {
                    throw IllegalArgumentException("endLsn[$endLsn] must more than startLsn[$startLsn].")
                }
            }

            // Only direct children with the .redo extension are used. Name order is taken as LSN
            // order.
            val sortRedoFiles = File(sourcePath).walk().maxDepth(1).filter { it.isFile && it.extension == "redo" }
                    .sortedBy { it.name }.toList()

            return when (sortRedoFiles.size) {
                0 -> {
                    throw Res.getRuntimeException(Res.TimeCubeBackupException_1, startLsn)
                }
                // With a single file, startLsn must fall inside its range. The result is the file
                // start plus its actual length, not the range end. Example: file 1000..2000
                // holding 300 bytes returns 1300.
                1 -> {
                    val redoFile = sortRedoFiles[0]
                    val range = LSNUtil.getLsnRangByFileName(redoFile.nameWithoutExtension)
                    val fileStartLsn = range.first
                    val fileEndLsn = range.last

                    if (fileStartLsn <= startLsn && startLsn < fileEndLsn) {
                        val writtenEndLsn = fileStartLsn + redoFile.length()

                        if (endLsn != -1L && endLsn > writtenEndLsn) {
                            throw Res.getRuntimeException(Res.TimeCubeBackupException_3, endLsn, writtenEndLsn)
                        }

                        copyRedoFile(redoFile, targetPath)
                        writtenEndLsn
                    } else {
                        throw Res.getRuntimeException(Res.TimeCubeBackupException_1, startLsn)
                    }
                }
                else -> {
                    var findEndLsn = -1L
                    var findStart = false
                    val lastRedoFile = sortRedoFiles[sortRedoFiles.size - 1]
                    val lastFileStartLsn = LSNUtil.getLsnRangByFileName(lastRedoFile.nameWithoutExtension).first

                    // The last file may be only partly written, so its real end comes from its
                    // length.
                    val lastFileEndLsn = lastFileStartLsn + lastRedoFile.length()

                    // A requested end beyond the written data cannot be replayed, so this fails
                    // before any file is copied.
                    if (endLsn != -1L && endLsn > lastFileEndLsn) {
                        throw Res.getRuntimeException(Res.TimeCubeBackupException_3, endLsn, lastFileEndLsn)
                    }

                    for (redoFile in sortRedoFiles) {
                        val range = LSNUtil.getLsnRangByFileName(redoFile.nameWithoutExtension)
                        val fileStartLsn = range.first
                        val fileEndLsn = range.last

                        // Once a file containing startLsn is found, findStart stays set, so every
                        // later file is copied as well.
                        if ((fileStartLsn <= startLsn && startLsn < fileEndLsn) || findStart) {
                            findStart = true
                            if (fileStartLsn <= lastFileStartLsn) {
                                copyRedoFile(redoFile, targetPath)

                                // Earlier files count up to their nominal range end; the last
                                // counts only its written bytes. Example: files 0..1000 and
                                // 1000..2000, with 400 bytes in the second, give 1400.
                                findEndLsn = if (fileStartLsn == lastFileStartLsn) {
                                    fileStartLsn + redoFile.length()
                                } else {
                                    fileEndLsn
                                }
                            }
                        }
                    }

                    // No file's range contained startLsn.
                    if (findEndLsn == -1L) {
                        throw Res.getRuntimeException(Res.TimeCubeBackupException_1, startLsn)
                    }

                    findEndLsn
                }
            }
        }

        /**
         * REPLACE_EXISTING lets a file copied by an earlier step be overwritten without error.
         */
        private fun copyRedoFile(redoFile: File, targetPath: String) {
            if (redoFile.exists()) {
                Files.copy(redoFile.toPath(), Paths.get(targetPath, redoFile.name), StandardCopyOption.REPLACE_EXISTING)
            } else {
                throw RuntimeException("timeCubeBackup failed,not found ${redoFile.name}")
            }
        }
    }
}
