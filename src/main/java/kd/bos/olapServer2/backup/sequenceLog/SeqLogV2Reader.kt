/*
 * Reads comma-delimited sequence logs that carry their own header: the first stream from the
 * iterator is parsed into the field list before any record is read, and each record's row parser
 * goes to the converter.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

class SeqLogV2Reader<T: ISeqLogRecord>(private val converter: (SeqLogRowParser) -> T?): AbstractSeqLogReader<T>(
    ','.code.toByte()) {

    override fun onHeadReading(streamItr: Iterator<InputStream>): Array<SeqLogField>? {
        // With an empty iterator there is no header, so no fields are returned.
        val headStream = if (streamItr.hasNext()) streamItr.next() else null
        return if (headStream == null) null else SeqLogRowParser.parseFields(headStream)
    }

    override fun onRecordReading(parser: SeqLogRowParser, streamItr: Iterator<InputStream>, spliterator: InputStreamSpliterator): T? {
        return converter(parser)
    }
}
