/*
 * Gives a sequence-log file on disk its id range and a lazy record stream. The range comes from
 * the parent's parsing of the file name. When that range is empty, the end is recovered by
 * scanning the file's tail, and subclasses decide through parseId how a line yields an id.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.io.RandomAccessFile

import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.safeInputStream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

abstract class SeqLogFileEntry(strategy: SeqLogNameStrategy, val file: File) : SeqLogEntry(strategy, file.name) {
    final override val end: Long

    init {
        val s = super.start
        val e = super.end
        // An empty name range, such as start 100 and end 99, means the end is read from the file,
        // defaulting to 99 if no line parses.
        end = if (s <= e) e else getLastId(s - 1)
    }

    override suspend fun <T : ISeqLogRecord> read(entryFilter: ISeqLogFilter, reader: ISeqLogRecordReader<T>): Flow<T> {
        return if (entryFilter.match(this))
            flow {
                file.safeInputStream().use { stream ->
                    emitAll(stream.toRecords(file.name, entryFilter, reader))
                }
            }
        else
            emptyFlow()
    }

    // Scans the file backwards for the last line that yields an id; falls back to lastId.
    fun getLastId(lastId: Long): Long {
        RandomAccessFile(fileSafeConstructor(file.path), "r").use {
            // Walks back one byte at a time. A newline qualifies only if nothing has been read yet
            // or the byte after it, read on the previous step, is in LogMessage.digits.
            var pos = file.length() - 4
            var preByte : Int? = null
            while (pos > 0) {
                it.seek(pos)
                val currentCode = it.read()
                if (currentCode == '\n'.code && (preByte == null || preByte.toByte() in LogMessage.digits)) {
                    val result = parseId(it.readLine())
                    if (result != null) {
                        return result
                    }
                }
                pos--
                preByte = currentCode
            }
            // The first line has no newline before it, so it is tried separately. Files shorter
            // than four bytes start with a negative pos and skip both steps.
            if (pos == 0L) {
                it.seek(pos)
                val result = parseId(it.readLine())
                if (result != null) {
                    return result
                }
            }
        }
        return lastId
    }

    protected abstract fun parseId(line: String?): Long?

    override fun toString(): String {
        return "[${start},${end}]${file.name}"
    }
}
