/*
 * Keeps a lazily loaded array of child entries, sorted by start, and reads them in that order as
 * one concatenated flow. The filter is checked against the container first and then against each
 * child. Subclasses supply the children through getEntriesCore.
 */
package kd.bos.olapServer2.backup.sequenceLog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlin.sequences.Sequence
import kotlin.sequences.emptySequence
import kotlin.sequences.sequence

abstract class SeqLogContainerEntry<T : SeqLogEntry>(strategy: SeqLogNameStrategy, name: String?)
    : SeqLogEntry(strategy, name) {

    private var _entries: Array<T>? = null

    /**
     * On first access this loads the children and sorts them by start, so starts 30, 10, 20 are
     * read as 10, 20, 30. The result is reused until resetEntries replaces it.
     */
    val entries: Array<T>
        get() {
            var cached = _entries
            if (cached == null) {
                cached = getEntriesCore()
                cached.sortBy { it.start }
                _entries = cached
            }
            return cached
        }

    /**
     * The array is stored without sorting, so read order follows the array as passed.
     */
    fun resetEntries(newEntries: Array<T>) {
        _entries = newEntries
    }

    protected abstract fun getEntriesCore(): Array<T>

    private suspend fun getEntries(entryFilter: ISeqLogFilter): Sequence<SeqLogEntry> {
        if (!entryFilter.match(this)) return emptySequence()

        return sequence {
            entries.forEach {
                if (entryFilter.match(it)) yield(it)
            }
        }
    }

    override suspend fun <T : ISeqLogRecord> read(
        entryFilter: ISeqLogFilter,
        reader: ISeqLogRecordReader<out T>
    ): Flow<T> {
        if (!entryFilter.match(this)) return emptyFlow()

        return flow {
            getEntries(entryFilter).forEach {
                // A child that returns a null flow contributes no records.
                emitAll(it.read(entryFilter, reader) ?: emptyFlow())
            }
        }
    }

    suspend fun <T : ISeqLogRecord> read(
        version: Long,
        reader: ISeqLogRecordReader<out T>
    ): Flow<T> {
        val filter = StartVersionFilter(version)
        return read(filter, reader)
    }
}
