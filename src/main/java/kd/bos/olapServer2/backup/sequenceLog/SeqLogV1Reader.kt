/*
 * Reads '#'-delimited sequence logs whose column layout is fixed by the caller, so no header
 * stream is used, and each row parser goes to the converter, which may return null to give no
 * record.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

class SeqLogV1Reader<T: ISeqLogRecord>(
    private val fields: Array<SeqLogField>,
    private val converter: (SeqLogRowParser) -> T?
) : AbstractSeqLogReader<T>('#'.code.toByte())
{

    override fun onHeadReading(streamItr: Iterator<InputStream>): Array<SeqLogField> {
        return fields
    }

    override fun onRecordReading(parser: SeqLogRowParser, streamItr: Iterator<InputStream>, spliterator: InputStreamSpliterator): T? {
        return converter(parser)
    }

}
