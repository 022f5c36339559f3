/*
 * Reads the sequence-log records of one named item inside the 7z archive of its parent entry.
 * Nothing is opened until the flow is collected, and the archive stays open until every record of
 * the item has been emitted.
 */
package kd.bos.olapServer2.backup.sequenceLog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import org.apache.commons.compress.archivers.sevenz.SevenZFile

class SeqLog7zItemEntry(strategy: SeqLogNameStrategy, private val parent: SeqLog7zEntry, private val entryName: String)
    : SeqLogEntry(strategy, entryName) {

    override suspend fun <T : ISeqLogRecord> read(entryFilter: ISeqLogFilter, reader: ISeqLogRecordReader<out T>): Flow<T> {
        if (!entryFilter.match(this)) return emptyFlow()
        return flow {
            SevenZFile(parent.file).use {
                // The name must match exactly, and if several entries share it the first one wins.
                val entry = it.entries.firstOrNull { it.name == this@SeqLog7zItemEntry.entryName }
                require(entry != null) { "can find ${this@SeqLog7zItemEntry.entryName} in ${parent.file}" }
                it.getInputStream(entry).use {
                    emitAll(it.toRecords(entryName, entryFilter, reader))
                }
            }
        }
    }
}
