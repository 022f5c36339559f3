/*
 * Appends sequence-log records to numbered files under one directory. When the active writer
 * reports that it needs a split, it closes that file and starts the next one. Each time
 * zipFilesCount closed files have gathered, it packs them into one 7z archive on a background
 * pool. The directory entry held in reader keeps the ordered entry array that reads and writes
 * depend on, with the active writer kept as its last element; after construction, each change
 * builds a new array and installs it with resetEntries under the write side of _lock. Reads return
 * flows that hold the read side of that lock while collected, and writes pass through a
 * FaultToleranceCustomer whose callback splits before writing, while archiving jobs hold
 * _zipLock's read side, which close and simulateCrash wait on after cancelling the shared token.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.concurrent.locks.StampedLock
import kotlin.concurrent.withLock
import kotlin.math.max

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.CancellableToken.toLazyToken
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer2.tools.Res

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * fileMaxNumber is handed to needSplit and also sets the size test for reusing the tail file at
 * startup; zipFilesCount is how many closed files go into one archive; faultToleranceSize only
 * configures the FaultToleranceCustomer.
 */
class SeqLogger(
    private val rootPath: String,
    private val fileMaxNumber: Long,
    private val zipFilesCount: Int,
    faultToleranceSize: Int,
    private val threadPool: ExecutorService = defaultZipThreadPool,
    private val seqLogNameStrategy: SeqLogNameStrategy
) : Closeable {

    companion object {
        private val defaultZipThreadPool: ThreadPoolExecutor = run {
            // At least four threads, more only on large hosts: 16 processors give max(4, 2) = 4,
            // while 64 give 8. Core and maximum sizes match because the queue is unbounded, and
            // idle threads end after one second because core threads may time out.
            val coreSize = max(4, availableProcessors / 8)
            ThreadPoolExecutor(coreSize, coreSize, 1000, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), DefaultThreadFactory("SeqLogZipThread-")).apply { allowCoreThreadTimeOut(true) }
        }

        /**
         * Reads a directory on its own, outside any SeqLogger and its lock. An empty ids array
         * selects AlwaysFalseFilter, so it matches no record rather than every record.
         */
        suspend fun <T : ISeqLogRecord> readDirectoryFlow(strategy: SeqLogNameStrategy, rootPath: String, ids: Array<Long>, reader: ISeqLogRecordReader<out T>): Flow<out T> {
            val r = SeqLogDirectoryEntry(strategy, fileSafeConstructor(rootPath))
            var filter: ISeqLogFilter = AlwaysFalseFilter
            if (ids.isNotEmpty()) {
                filter = MoreVersionFilter(ids)
            }
            return r.read(filter, reader)
        }

        /**
         * Each non-null argument adds one bound, joined with and to the bounds before it, and the
         * directory is read directly as in the overload above.
         */
        suspend fun <T : ISeqLogRecord> readDirectoryFlow(strategy: SeqLogNameStrategy, rootPath: String, startTime: LocalDateTime?, endTime: LocalDateTime?, startVersion: Long?, endVersion: Long?, reader: ISeqLogRecordReader<out T>): Flow<out T> {
            val r = SeqLogDirectoryEntry(strategy, fileSafeConstructor(rootPath))
            var filter: ISeqLogFilter? = null
            if (startTime != null) {
                filter = filter.and(StartTimeFilter(startTime))
            }
            if (endTime != null) {
                filter = filter.and(EndTimeFilter(endTime))
            }
            if (startVersion != null) {
                filter = filter.and(StartVersionFilter(startVersion))
            }
            if (endVersion != null) {
                filter = filter.and(EndVersionFilter(endVersion))
            }
            // With no bound given, filter is still null here, and AlwaysTrueFilter lets every
            // record through.
            filter = filter ?: AlwaysTrueFilter
            return r.read(filter, reader)
        }

        /**
         * The record class must equal one of the three listed classes exactly, because when
         * compares Class objects; a subclass falls to the else branch and raises the not-supported
         * exception. The casts are unchecked and rely on each reader matching its record class.
         */
        fun <T : ISeqLogRecord> createReader(recordType: Class<T>): ISeqLogRecordReader<T> {
            val reader: ISeqLogRecordReader<T>  = when(recordType) {
                (ProfileCmdData::class.java) -> {
                    CubeProfileReaders.createCmdReader() as ISeqLogRecordReader<T>
                }
                (ProfileLogData::class.java) -> {
                    CubeProfileReaders.createMpsReader() as ISeqLogRecordReader<T>
                }
                (CommandLogRecord::class.java) -> {
                    CubeCommandLogReader.createReader() as ISeqLogRecordReader<T>
                }
                else -> {
                    throw Res.getNotSupportedException(Res.SeqLogRecordReaderException_1, recordType)
                }
            }


            return reader
        }

        /**
         * Both profile record types name files by time through TimeSeqLogNameStrategy, while
         * command logs use DefaultSeqLogNameStrategy. All three share the same extension set and
         * take a header built from their field list, and unlisted classes throw as in
         * createReader.
         */
        fun <T : ISeqLogRecord> createStrategy(recordType: Class<T>, prefix: String): SeqLogNameStrategy {
            val strategy: SeqLogNameStrategy = when(recordType) {
                (ProfileCmdData::class.java) -> {
                    TimeSeqLogNameStrategy(prefix, ".log", ".logz", ".log2",
                            SeqLogField.toHead(ProfileLogCmdV2Fields.all))
                }
                (ProfileLogData::class.java) -> {
                    TimeSeqLogNameStrategy(prefix, ".log", ".logz", ".log2",
                            SeqLogField.toHead(CubeProfileReaders.profileLogMpsV2Fields))
                }
                (CommandLogRecord::class.java) -> {
                    DefaultSeqLogNameStrategy(prefix, ".log", ".logz", ".log2",
                            SeqLogField.toHead(CubeCommandLogReader.commandLogV2Fields))
                }
                else -> {
                    throw Res.getNotSupportedException(Res.SeqLogStrategyException_1, recordType)
                }
            }
            return strategy
        }
    }

    /**
     * Owns the entry array for rootPath; the active writer is installed into it at construction,
     * and later swaps replace the whole array.
     */
    internal val reader = SeqLogDirectoryEntry(seqLogNameStrategy, fileSafeConstructor(rootPath))
    /**
     * Closed files not yet archived, in the order they were closed; only init and the write path
     * touch it, and zip jobs receive a copy of it.
     */
    private val _candidateFileList = ArrayList<SeqLogFileEntry>()

    private val _logWriter: SeqLogFileWriterEntry
    private val _cacheWriter: FaultToleranceCustomer<Any>
    private val _cancelToken = CancellableToken.createCancellable()
    /**
     * Zip jobs take the read side so several can run at once; close and simulateCrash take the
     * write side only to wait until running jobs finish.
     */
    private val _zipLock = ReentrantReadWriteLock()
    /**
     * Guards the entry array: flows hold the read side while collected, and splits and archive
     * merges hold the write side while they swap the array.
     */
    private val _lock = StampedLock().asReadWriteLock()

    init {
        val ens = reader.entries
        _logWriter = getOrCreateWriter(ens)
        // When the tail file is reused, it has just become the active writer, which is no file
        // entry and is skipped.
        for (i in ens.indices) {
            if (ens[i] !is SeqLogFileEntry) continue
            _candidateFileList.add(ens[i] as SeqLogFileEntry)
            // Batches closed files left from earlier runs: with zipFilesCount = 3 and five file
            // entries, the first three are archived and the last two stay as candidates for the
            // next split.
            if (_candidateFileList.size >= zipFilesCount) {
                val fileName = seqLogNameStrategy.getZipFileName(_candidateFileList.first().start, _candidateFileList.last().end, _candidateFileList.first().startTime,
                    _candidateFileList.last().endTime
                )
                zipFile(rootPath, fileName, _candidateFileList.toTypedArray(), seqLogNameStrategy)
                _candidateFileList.clear()
            }
        }
        // The next expected id is one past the writer's last id, so a reused tail continues its
        // numbering and a new empty writer starts at its own start.
        _cacheWriter = FaultToleranceCustomer(faultToleranceSize, _logWriter.end + 1) { id: Long, cmdData: Any ->
            if (_logWriter.needSplit(fileMaxNumber)) {
                dealZipThing()
            }
            _logWriter.write(id, cmdData)

        }
    }
    /**
     * For a freshly created empty writer, end is start - 1, so this returns the last id of the
     * previous entry, or 0 for an empty directory.
     */
    fun getLastCommandId(): Long {
        return _logWriter.end
    }

    private fun getOrCreateWriter(entries: Array<SeqLogEntry>): SeqLogFileWriterEntry {
        // 如果buffer残存上一次检查点
        if (entries.isNotEmpty()) {
            val lastEntry = entries.last()
            if (lastEntry is SeqLogV2FileEntry) {
                // Reuses the tail file only while its span is below the split size. With
                // fileMaxNumber = 1000, start 1 and end 500 give 499 % 1000 = 499 < 999, so
                // writing resumes there, while end 1000 gives 999 and a new file is opened
                // instead; only a SeqLogV2FileEntry tail is reused.
                if ((lastEntry.end - lastEntry.start) % fileMaxNumber < fileMaxNumber - 1) {
                    val buffer = SeqLogFileWriterEntry(rootPath, lastEntry.start, lastEntry.end, lastEntry.file, seqLogNameStrategy)
                    entries[entries.lastIndex] = buffer // 替换最后一个sequenceLog
                    reader.resetEntries(entries)
                    return buffer
                }
            }
        }
        val lastEntry = if (entries.isEmpty()) null else entries.last()
        val lastIndex = lastEntry?.end ?: 0L
        // A new writer covers the empty range lastIndex + 1 to lastIndex, for example start 1 and
        // end 0 for an empty directory, which the end < start check in dealZipThing treats as
        // nothing to split.
        val curWriter = SeqLogFileWriterEntry(rootPath, lastIndex + 1, lastIndex,
            fileSafeConstructor(Paths.get(rootPath, seqLogNameStrategy.getNewFileName(lastIndex + 1, lastIndex)).toString()), seqLogNameStrategy)
        val newEntries = entries + curWriter // 创建一个新的buffer
        reader.resetEntries(newEntries)
        return curWriter
    }

    /**
     * 上次检查点写入的最后一条命令id + 1
     */
    suspend fun <T : ISeqLogRecord> read(version: Long, reader: ISeqLogRecordReader<out T>): Flow<out T> {
        return read(StartVersionFilter(version), reader)
    }

    suspend fun <T : ISeqLogRecord> read(ids: Array<Long>, reader: ISeqLogRecordReader<out T>): Flow<out T> {
        val filter: ISeqLogFilter = if (ids.isEmpty()) {
            AlwaysFalseFilter
        } else {
            MoreVersionFilter(ids)
        }

        return read(filter, reader)
    }

    suspend fun <T : ISeqLogRecord> read(startTime: LocalDateTime, endTime: LocalDateTime, reader: ISeqLogRecordReader<out T>): Flow<out T> {
        val filter = StartTimeFilter(startTime).and(EndTimeFilter(endTime))
        return read(filter, reader)
    }

    /**
     * The read lock is taken when the flow is collected and released when the collection ends,
     * on whatever thread it ends; a flow never collected holds no lock.
     */
    private suspend fun <T : ISeqLogRecord> read(filter: ISeqLogFilter, reader: ISeqLogRecordReader<out T>): Flow<T> {
        return flow {
            val lock = _lock.readLock() // 等待写完成
            lock.lock()
            try {
                // Holding the lock across emitAll makes entry swaps and deletion of archived
                // source files wait until this collection has finished reading.
                emitAll(this@SeqLogger.reader.read(filter, reader))
            } finally {
                lock.unlock()
            }
        }
    }

    fun write(id: Long, commandData: Any) {
        // Ids and data go to the FaultToleranceCustomer; whatever it passes on reaches the
        // callback built in init, which may split the file and queue a zip before writing.
        _cacheWriter.deal(id, commandData)
    }

    private fun dealZipThing() {
        // An empty writer has nothing to close, so no empty file is split off or added to the
        // candidates.
        if (_logWriter.end < _logWriter.start) {
            return
        }

        val oldWriterEntry = _logWriter.splitFile() // 拆分文件

        // _logWriter stays the active writer after the split, and oldWriterEntry is the closed
        // part, which becomes a zip candidate here.
        _candidateFileList.add(oldWriterEntry)
        // 锁升级
        _lock.writeLock().withLock {
            // 原子操作
            val oldEntries = reader.entries
            val newEntries = (oldEntries + _logWriter)
            // Relies on the writer being the last element: appending it again and overwriting the
            // old last slot turns [..., writer] into [..., oldWriterEntry, writer].
            newEntries[newEntries.size - 2] = oldWriterEntry
            reader.resetEntries(newEntries)
        }

        // Same batching as in init; the array copy passed to zipFile stays intact after clear.
        if (_candidateFileList.size >= zipFilesCount) {
            val fileName = seqLogNameStrategy.getZipFileName(_candidateFileList.first().start, _candidateFileList.last().end, _candidateFileList.first().startTime,
                _candidateFileList.last().endTime)
            zipFile(rootPath, fileName, _candidateFileList.toTypedArray(), seqLogNameStrategy)
            _candidateFileList.clear()
        }
    }

    private fun zipFile(rootPath: String, target: String, source: Array<SeqLogFileEntry>, strategy: SeqLogNameStrategy) {
        // Once the token is cancelled, no new job is queued; the task checks again before and
        // after taking the zip lock, so queued jobs end quickly after close.
        if (_cancelToken.isCancel()) {
            return
        }
        threadPool.submit {
            if (_cancelToken.isCancel()) {
                return@submit
            }
            // 加读锁
            val zipLock = _zipLock.readLock()
            try {
                zipLock.lock()
                if (_cancelToken.isCancel()) {
                    return@submit
                }
                // The lazy token lets a cancel during archiving reach create7zFile; a
                // CancellationException from it is swallowed below.
                val newEntry = SeqLog7zEntry.create7zFile(rootPath, target, source, strategy, _cancelToken.toLazyToken())

                _lock.writeLock().withLock {
                    // 合并
                    val oldEntries = reader.entries
                    val newEntries = ArrayList<SeqLogEntry>()
                    newEntries.addAll(oldEntries)
                    // The archived file entries are removed and the archive is added, then sorting
                    // by start restores id order so the archive takes the place its files held.
                    newEntries.removeAll(source)//原子操作
                    newEntries.add(newEntry)
                    if (newEntries.size > 1) {
                        newEntries.sortBy { it.start }
                    }
                    // The array is swapped before the source files are deleted, and both steps
                    // happen under the write lock, so no flow is collecting while the files
                    // vanish; a failed delete throws from require after the swap and is reported
                    // by the catch below.
                    reader.resetEntries(newEntries.toTypedArray())
                    // 删除旧日志
                    source.forEach { require(it.file.delete()) { "delete ${it.file} failed" } }
                }
            } catch (e: CancellationException) {
                // do nothing
            } catch (e: Throwable) {
                // Not rethrown; the candidates were already cleared by the caller, so this batch
                // is not queued again.
                UnhandledExceptionEventArgs.onError(this, OlapRuntimeException("do ${source.contentToString()} zip to $target failed. ${e.message}", cause = e), "SeqLogZip")
            } finally {
                zipLock.unlock()
            }
        }
    }

    fun flush() {
        // The cache goes first so that records it still holds reach the writer before the writer
        // flushes.
        _cacheWriter.flush()
        _logWriter.flush()
    }

    override fun close() {
        _cacheWriter.flush()
        _logWriter.flush()
        // A split due at shutdown happens here and may queue a zip; the cancel just after makes a
        // job that has not yet started return at its checks.
        if (_logWriter.needSplit(fileMaxNumber)) {
            dealZipThing()
        }
        _logWriter.close()
        _cancelToken.cancel()

        var locked = false
        try {
            // Waits up to 120 seconds for running zip jobs to release their read locks, then
            // releases at once; on timeout, close returns without waiting further.
            locked = _zipLock.writeLock().tryLock(120, TimeUnit.SECONDS)
        } finally {
            if (locked) {
                _zipLock.writeLock().unlock()
            }
        }
    }

    internal fun simulateCrash() {
        // Unlike close, nothing is flushed or split; the writer's own crash simulation runs, then
        // zip jobs are cancelled and awaited the same way.
        _logWriter.simulateCrash()
        _cancelToken.cancel()
        var locked = false
        try {
            locked = _zipLock.writeLock().tryLock(120, TimeUnit.SECONDS)
        } finally {
            if (locked) {
                _zipLock.writeLock().unlock()
            }
        }
    }
}
