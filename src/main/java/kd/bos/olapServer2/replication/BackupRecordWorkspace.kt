/*
 * Keeps the list of backup records for one backup directory, answers queries over it, copies redo
 * and recovery files between that directory and other paths, and prunes old backups. A record
 * whose start equals its end is treated as a total backup. Any other record is an increment
 * spanning LSNs from start to end. A total whose start and end are 0 and whose directory is absent
 * is skipped by most queries. Queries read the volatile metadata snapshot without locking, while
 * writeBackupRecord and cleanBackupRecords lock the workspace, re-read metadata from disk, save it
 * and then publish a new snapshot.
 */
package kd.bos.olapServer2.replication

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

/**
 * create builds an instance from the metadata stored under backupPath; the writes in this class
 * replace _metadata rather than edit it.
 */
class BackupRecordWorkspace(
    val backupPath: String,
    @Volatile private var _metadata: BackupRecordMetadata) {

    /**
     * Each access reads the volatile field once, so a loop over backRecords works on the snapshot
     * that was current when the loop began.
     */
    private val metadata: BackupRecordMetadata
        get() = _metadata

    /**
     * 获取备份路径
     */
    fun getBackupDir(type: BackupType): File {
        // Both total kinds share the -total suffix, so a directory name alone does not tell
        // LockTotal from Total.
        val suffix = when (type) {
            BackupType.Increment -> "-increment"
            BackupType.Total, BackupType.LockTotal -> "-total"
        }
        // The name is fourteen digits of local time to the second plus the suffix; parseBackupTime
        // later reads back only the part before the first dash.
        val dirName = SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + suffix
        return Paths.get(backupPath, dirName).toFile().also {
            // Two calls of the same type within one second give the same name, so require throws
            // if the first directory has already been created.
            require(!it.exists()) { "backup directory ${it}已存在" }
        }
    }

    fun getLastTotalBackup(): BackupRecord? {
        return this.findLastRecord(
            { it.start == it.end },
            false
        )
    }

    /**
     * Returns the record of either kind with the highest list position, excluding the empty zero
     * total.
     */
    fun getLastPoint(): BackupRecord? {
        return this.findLastRecord(
            { true },
            false
        )
    }

    /**
     * Same as getLastTotalBackup, but it may return the 0..0 total placeholder, for example when
     * that placeholder is the only total.
     */
    fun getLastTotalBackupWithZero(): BackupRecord? {
        return this.findLastRecord(
            { it.start == it.end },
            true
        )
    }

    /**
     * Scans the whole list and overwrites the match each time, so "last" means highest list
     * position, not latest time or LSN; returns null when nothing matches.
     */
    private fun findLastRecord(condition: (BackupRecord) -> Boolean,
                               includeZero: Boolean): BackupRecord? {
        var lastRecord: BackupRecord? = null
        for (record in this.metadata.backRecords) {
            if (includeZero) {
                if (condition(record)) {
                    lastRecord = record
                }
            } else {
                if (condition(record) && !isZeroEmptyTotalRecord(record)) {
                    lastRecord = record
                }
            }
        }
        return lastRecord
    }

    /**
     * Stops at the first match and, unlike findLastRecord, always excludes the empty zero total.
     */
    private fun findFirstRecord(condition: (BackupRecord) -> Boolean): BackupRecord? {
        for (record in this.metadata.backRecords) {
            if (condition(record) && !isZeroEmptyTotalRecord(record)) {
                return record
            }
        }

        return null
    }

    /**
     * Copies the redo files needed to replay from replayStart to replayEnd out of every increment
     * that overlaps that range. Throws if a total starts strictly inside the range, if a source
     * file is missing, or if no increment overlaps at all. Files.copy gets no options here, so an
     * existing target file makes it throw.
     */
    fun copyRedo(replayStart: Long, replayEnd: Long, targetPath: String) {
        if (replayEnd <= replayStart) {
            throw IllegalArgumentException("replayEnd must more than replayStart")
        }

        var noCopy = true
        for (backupRecord in this.metadata.backRecords) {
            // 在磁盘空的情况下无全量备份，metadata中会插入一个始末都为0的全量备份，需要跳过这个条目
            if (isZeroEmptyTotalRecord(backupRecord)) {
                continue
            }
            val start = backupRecord.start
            val end = backupRecord.end
            // A total record is never copied, but any total starting inside the replay range aborts
            // the whole copy.
            if (start == end) {
                // A total exactly at either bound is allowed: for the range 100..200, a total at
                // 150 throws but a total at 100 does not.
                if (start > replayStart && start < replayEnd) {
                    throw Res.getRuntimeException(Res.BackupUtilExcetion_3)
                }
            } else if (start <= replayStart && replayStart < end
                || start + 1L <= replayEnd && replayEnd <= end
                || replayStart < start && end < replayEnd
            ) {
                noCopy = false
                // Overlap means replayStart lies in [start, end), or replayEnd lies in [start+1,
                // end], or the record lies strictly inside the range. Copying runs from the file
                // holding max(start, replayStart) through the file holding end, even when
                // replayEnd is smaller. For example, record 100..300 with range 150..250 starts at
                // the file of LSN 150.
                val copyFirst = max(backupRecord.start, replayStart)
                val firstFile = LSNUtil.fileLSN(copyFirst)
                val lastFile = LSNUtil.fileLSN(backupRecord.end)
                var cur = firstFile
                while (cur <= lastFile) {
                    val curName = LSNUtil.getFileName(cur)
                    val source: Path = Paths.get(backupPath, backupRecord.name, curName)
                    if (!source.toFile().exists()) {
                        throw Res.getRuntimeException(Res.BackupUtilExcetion_4, source)
                    }
                    // The loop advances before the size check, so a short file that is skipped
                    // still moves the loop on.
                    cur = LSNUtil.nextFileLSN(cur)
                    // 只拷贝完整文件，除非是增量备份恰好走到这个源文件的终点
                    if (source.toFile().length() >= LSNUtil.fileSize || backupRecord.end == replayEnd) {
                        val target: Path = Paths.get(targetPath, curName)
                        Files.copy(source, target)
                        noCopy = false
                    }
                }
            }
        }
        // This is reached when no increment overlapped the range, even if totals were present.
        if (noCopy) {
            throw Res.getRuntimeException(Res.BackupUtilExcetion_2)
        }
    }

    /**
     * Both directions resolve the RecoveryFiles subpath of each side before copying.
     */
    fun copyRecoveryFilesToBackup(sourcePath: String, startLsn: Long, endLsn: Long)
        = copyRecoveryFiles(sourcePath, startLsn, endLsn, backupPath)

    fun copyRecoveryFilesFromBackup(startLsn: Long, endLsn: Long, targetPath: String)
        = copyRecoveryFiles(backupPath, startLsn, endLsn, targetPath)

    /**
     * True only for a 0..0 total whose directory is missing; a 0..0 total whose directory exists
     * counts as a real backup.
     */
    fun isZeroEmptyTotalRecord(backupRecord: BackupRecord): Boolean {
        val zeroTotalDir: String = Paths.get(backupPath, backupRecord.name).toString()
        return backupRecord.start == backupRecord.end && backupRecord.end == 0L && !File(zeroTotalDir).exists()
    }

    /**
     * Compares time with the time parsed from each record's directory name, not with any LSN.
     */
    fun getLastTotalBackupBefore(time: Long): BackupRecord? {
        return this.findLastRecord(
            { parseBackupTime(it.name) <= time && it.start == it.end },
            false
        )
    }

    fun getLastIncrementBackupBefore(time: Long): BackupRecord? {
        return this.findLastRecord(
            { parseBackupTime(it.name) <= time && it.start != it.end },
            false
        )
    }

    /**
     * Returns the first record of either kind in list order whose name time is later than time.
     */
    fun getFirstRecordAfter(time: Long): BackupRecord? {
        return this.findFirstRecord {
            parseBackupTime(it.name) > time
        }
    }

    /**
     * Returns the names of the last lastCount records in list order, oldest first; lastCount must
     * be positive.
     */
    fun getBackupRecords(lastCount: Int = 10, includeZero: Boolean = false): List<String> {
        return this.findLastCountRecord(lastCount, includeZero).map { it.name }
    }

    /**
     * Reads the metadata from disk rather than from the snapshot, appends, saves, and only then
     * publishes, all under the lock shared with cleanBackupRecords; if save throws, the snapshot
     * stays unchanged.
     */
    fun writeBackupRecord(dirName: String, start: Long, end: Long, checkPoint: Long) {
        synchronized(this) {
            val builder = BackupRecordMetadataBuilder.readFrom(backupPath)
            val record = BackupRecord(dirName, start, end, checkPoint)
            builder.backRecords.add(record)
            builder.save()
            this._metadata = builder.build()
        }
    }

    private fun findLastNeedCleanTotalRecord(nowTime: Long, cleanDay: Int): BackupRecord? {
        return this.findLastRecord({
            it.start == it.end && isNeedClean(it.name, nowTime, cleanDay)
        }, false)
    }

    /**
     * Nothing is chosen unless some total is older than cleanDay days and more than three
     * non-empty totals exist. The three totals with the highest start are kept, and require throws
     * unless their starts are strictly increasing.
     */
    private fun getCleanInfoList(nowTime: Long, cleanDay: Int): Pair<HashSet<String>, ArrayList<File>> {
        val names = HashSet<String>()
        val dirNames = ArrayList<File>()
        val lastClean: BackupRecord? = this.findLastNeedCleanTotalRecord(nowTime, cleanDay)
        if (lastClean != null) {
            val totalRecords: ArrayList<BackupRecord> = this.findAllTotalRecords()
            val retainSize = 3
            if (totalRecords.size > retainSize) {
                val retainList = ArrayList<BackupRecord>(retainSize)

                for (index in totalRecords.size - retainSize until totalRecords.size) {
                    retainList.add(totalRecords[index])
                }

                require(
                    retainList[2].start > retainList[1].start &&
                            retainList[1].start > retainList[0].start
                )

                // 在保留的三条total备份中最早的那条与lastClean之间取较小的LSN
                val endLsn =
                    if (retainList[0].start > lastClean.start) lastClean.start
                    else retainList[0].start

                // 根据保留的最大LSN返回所有更新LSN都比它小的total或者increment（start == end），要删除的备份
                // 只有checkPoint无法判断，即total备份的start=end=checkpoint
                val deleteRecords = this.metadata.backRecords.filter {
                    // A record is kept if end > endLsn, or if end == endLsn and it is a total.
                    // With endLsn 500, the total at 500 and the increment 400..600 stay, while the
                    // total at 200 and the increment 300..500 are deleted.
                    !(it.end >= endLsn && (it.end != endLsn || it.start == it.end))
                }
                if (deleteRecords.isNotEmpty()) {
                    for (record in deleteRecords) {
                        // Names are deduplicated, so records sharing a directory yield that
                        // directory once.
                        if (names.add(record.name)) {
                            dirNames.add(File(Paths.get(backupPath, record.name).toString()))
                        }
                    }
                }
            }
        }

        return names to dirNames
    }

    /**
     * Returns the names of the deleted directories; a cleanDay of zero or less disables cleaning.
     */
    fun cleanBackupRecords(nowTime: Long, cleanDay: Int): ArrayList<String> {
        val cleanRecords = ArrayList<String>()
        if (cleanDay <= 0) {
            return cleanRecords
        }

        synchronized(this) {
            val cleanList: Pair<HashSet<String>, ArrayList<File>> = this.getCleanInfoList(nowTime, cleanDay)
            val names = cleanList.first
            if (names.isNotEmpty()) {
                val builder = BackupRecordMetadataBuilder.readFrom(backupPath)
                // Removal is by name, so every record carrying a chosen name is removed from the
                // fresh copy read from disk.
                val success = builder.backRecords.removeAll { names.contains(it.name) }
                if (success) {
                    // Metadata is saved and published before any directory is removed; if a
                    // deletion fails, require throws, and the remaining directories stay on disk
                    // while their records are already gone.
                    builder.save()
                    this._metadata = builder.build()
                    val cleanDirs = cleanList.second
                    for (cleanDir in cleanDirs) {
                        val deleteDir = FileTools.deleteDir(cleanDir)
                        require(deleteDir)
                        cleanRecords.add(cleanDir.name)
                    }
                }
            }

            return cleanRecords
        }
    }

    private fun findLastCountRecord(count: Int, includeZero: Boolean): Array<BackupRecord> {
        require(count > 0)

        var recordCount = 0
        // This ring buffer of count slots stores each record with its running sequence number.
        val lastCountRecords = arrayOfNulls<Pair<Int, BackupRecord>>(count)
        for (backupRecord in this.metadata.backRecords) {
            if (includeZero) {
                lastCountRecords[recordCount % count] = recordCount to backupRecord
                recordCount += 1
            } else {
                if (!isZeroEmptyTotalRecord(backupRecord)) {
                    lastCountRecords[recordCount % count] = recordCount to backupRecord
                    recordCount += 1
                }
            }
        }

        // With no more than count entries the slots are already in order. Otherwise, sorting by
        // sequence number undoes the wraparound: count 3 with five records leaves slots r3, r4,
        // r2, which sort to r2, r3, r4.
        return if (recordCount <= count) {
            lastCountRecords.toMutableList().subList(0, recordCount).map { it!!.second }.toTypedArray()
        } else {
            lastCountRecords.sortBy { it!!.first }
            lastCountRecords.map { it!!.second }.toTypedArray()
        }
    }

    /**
     * Unlike the find methods, the result is ordered by start rather than by list position.
     */
    fun findAllTotalRecords(): ArrayList<BackupRecord> {
        val records: ArrayList<BackupRecord> = ArrayList<BackupRecord>()
        for (backupRecord in this.metadata.backRecords) {
            if (backupRecord.start == backupRecord.end && !isZeroEmptyTotalRecord(backupRecord)) {
                records.add(backupRecord)
            }
        }

        records.sortBy { it.start }
        return records
    }

    companion object {
        fun create(backupPath: String): BackupRecordWorkspace {
            val backupRecordMetadata = BackupRecordMetadataBuilder.readFrom(backupPath).build()
            return BackupRecordWorkspace(backupPath, backupRecordMetadata)
        }

        /**
         * Copies each .backup file whose LSN, read from its name, lies in [startLsn, endLsn) from
         * the recovery path under sourcePath to the one under targetPath. The target path call is
         * told whether any files were found.
         */
        fun copyRecoveryFiles(sourcePath: String, startLsn: Long, endLsn: Long, targetPath: String) {
            val path = RecoveryFiles.getOrCreatePath(sourcePath)
            if (FileTools.isExist(path)) {
                val files = File(path).listFiles { _, name: String ->
                    name.endsWith(".backup")
                }

                val realTargetPath = RecoveryFiles.getOrCreatePath(targetPath, !files.isNullOrEmpty())
                files?.forEach {
                    val name = it.name
                    val fileLsn = LSNUtil.getLsnByBackupFileName(it.nameWithoutExtension)
                    // 源路径和目标路径可能为同一路径，这就可能在拷贝的过程中带来并发安全问题，拷贝时需要判断目标路径文件是否存在
                    if (startLsn <= fileLsn && fileLsn < endLsn) {
                        val targetFilePath = Paths.get(realTargetPath, name)
                        if (!Files.exists(targetFilePath)) {
                            Files.copy(
                                it.toPath(),
                                targetFilePath,
                                StandardCopyOption.REPLACE_EXISTING
                            )
                        }
                    }
                }
            }
        }

        fun isNeedClean(backupDirName: String, nowTime: Long, cleanDay: Int): Boolean {
            require(cleanDay > 0)

            val time = parseBackupTime(backupDirName)
            // 86400000 is milliseconds per day, so cleanDay 7 requires an age above 604800000;
            // exactly that age does not qualify.
            return nowTime - time > cleanDay.times(86400000L)
        }

        fun parseBackupTime(backupDir: String): Long {
            // Only the text before the first dash is parsed, which is the timestamp part of names
            // made by getBackupDir; a name with no dash is parsed whole.
            return TimeUtil.toTimeStamp(backupDir.split('-', limit = 2)[0])
        }
    }
}
