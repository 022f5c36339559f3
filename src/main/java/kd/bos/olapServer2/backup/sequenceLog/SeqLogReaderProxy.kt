/*
 * Chooses a record reader by file-name suffix. A name ending with fileSuffix goes to the first
 * reader, and one ending with fileSuffix2 goes to the second. Any other name throws.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

import kd.bos.olapServer2.tools.Res

import kotlinx.coroutines.flow.Flow

class SeqLogReaderProxy<T : ISeqLogRecord>(private val fileSuffix: String, private val fileSuffixReader: ISeqLogRecordReader<out T>,
                                           private val fileSuffix2: String, private val fileSuffixReader2: ISeqLogRecordReader<out T>)
    : ISeqLogRecordReader<T> {

    override fun getRecords(fileName: String, source: InputStream): Flow<T> {
        val records: Flow<T>
        // The first suffix is tested first, so a name that matches both suffixes goes to the first
        // reader.
        if (fileName.endsWith(fileSuffix)) {
            records = fileSuffixReader.getRecords(fileName, source)
        } else if (fileName.endsWith(fileSuffix2)) {
            records = fileSuffixReader2.getRecords(fileName, source)
        } else {
            throw Res.getRuntimeException(Res.SeqLogRecordReaderException_2, fileName)
        }
        return records
    }

}
