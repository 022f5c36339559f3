/*
 * Reads one named stream as a Flow of records. The out variance lets subtype readers stand in.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

import kotlinx.coroutines.flow.Flow

interface ISeqLogRecordReader<out T : ISeqLogRecord> {
    fun getRecords(fileName: String, source: InputStream): Flow<T>
}
