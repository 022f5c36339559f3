/*
 * Tracks the log file currently being appended to and keeps its id range in step with its name. On
 * creation the file is renamed to an empty range, and end grows with each write. splitFile or
 * close renames the file to its final range. splitFile then opens a fresh empty file after it and
 * returns the finished one as a separate entry.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.time.LocalDate

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeInputStream

import kotlin.math.max

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

internal class SeqLogFileWriterEntry(private val logDirectory: String, _start: Long, private var _end: Long, private var _file: File, strategy: SeqLogNameStrategy) : SeqLogEntry(strategy, null), Closeable {

    private var _start = _start
    override val start: Long get() = _start

    override val end: Long get() = _end
    private var _startTime = strategy.getStartAndEndTime(_file.name).first
    override val startTime: LocalDate? get() = _startTime
    override val endTime: LocalDate? get() = LocalDate.now()

    init {
        // This runs before _writer is created, because initializers run in declaration order. The
        // file is therefore opened under its in-progress name, whose end is start - 1.
        renameForWriting()
    }

    private var _writer = SeqLogFileWriter(this._file, strategy.fileHead)

    fun write(id: Long, command: Any) {
        require(id > 0) { "id($id) must >= 0" }
        _writer.write(command)
        // max keeps end from moving back if ids arrive out of order.
        _end = max(_end, id)
    }

    /**
     * True when end sits on the last id of a block, such as fileMaxNumber 1000 with end 999 or
     * 1999.
     */
    fun needSplit(fileMaxNumber: Long) = end % fileMaxNumber == fileMaxNumber - 1

    override suspend fun <T : ISeqLogRecord> read(entryFilter: ISeqLogFilter, reader: ISeqLogRecordReader<T>): Flow<T> {
        return if (entryFilter.match(this))
            flow {
                _file.safeInputStream().use { stream ->
                    emitAll(stream.toRecords(_file.name, entryFilter, reader))
                }
            }
        else
            emptyFlow()
    }

    fun splitFile(): SeqLogFileEntry {
        flush()
        val completedFileName = renameForWritten()
        // For example, a finished range 0..999 gives a new file that starts at 1000 with end still
        // 999, the same empty form that renameForWriting uses.
        _start = _end + 1
        _startTime = LocalDate.now()
        _file = Paths.get(logDirectory, strategy.getNewFileName(_start, _end)).toFile()
        _writer =  SeqLogFileWriter(_file, strategy.fileHead)
        return SeqLogV2FileEntry(strategy, Paths.get(logDirectory, completedFileName).toFile())
    }

    private fun renameForWriting() {
        val newFileName = strategy.renameFileName(_start, _start - 1, startTime)
        if (newFileName != _file.name) {
            val newFile = Paths.get(logDirectory, newFileName).toFile()
            if (!_file.renameTo(newFile)) {
                throw IllegalArgumentException("$_file rename to $newFileName failed!")
            }
            _file = newFile
        }
    }

    private fun renameForWritten(): String {
        // The writer is closed first, so only splitFile, which opens a new writer, lets writing
        // resume. A failed rename throws IllegalArgumentException.
        _writer.close()
        val newFileName = strategy.renameFileName(_start, end, startTime)
        if (newFileName != _file.name) {
            val newFile = Paths.get(logDirectory, newFileName).toFile()
            if (!_file.renameTo(newFile)) {
                throw IllegalArgumentException("$_file rename to $newFileName failed!")
            }
            _file = newFile
        }
        return newFileName
    }

    fun flush() {
        _writer.flush()
    }

    override fun close() {
        renameForWritten()
    }
    
    internal fun simulateCrash() {
        // Closes the file without renaming it, which leaves the in-progress empty-range name on
        // disk.
        _writer.close()
    }
}
