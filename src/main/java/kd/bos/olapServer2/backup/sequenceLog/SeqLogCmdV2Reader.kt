/*
 * Reads records in which a head stream of field definitions comes first and each record then has a
 * row plus an optional data section. The row's length field tells the spliterator, before the next
 * stream is taken, how large that data section is. The converter then builds each record from the
 * parsed row and that stream.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

class SeqLogCmdV2Reader<out T : ISeqLogRecord>(
    private val dataLengthField: SeqLogField,
    private val converter: (SeqLogRowParser, InputStream) -> T
) : AbstractSeqLogReader<T>(44) {

    override fun onHeadReading(streamItr: Iterator<InputStream>): Array<SeqLogField>? {
        val headStream = if (streamItr.hasNext()) streamItr.next() else null
        // Returning null here means no head stream was available.
        return if (headStream == null) null else SeqLogRowParser.parseFields(headStream)
    }

    override fun onRecordReading(
        parser: SeqLogRowParser,
        streamItr: Iterator<InputStream>,
        spliterator: InputStreamSpliterator
    ): T? {
        //1. 读取数据段长度
        val dataLength = parser.getLongValue(dataLengthField)

        //2. 读取数据段
        // 退化处理
        if (dataLength <= 0) return converter(parser, InputStreamSpliterator.NullInputStream)

        // This must run before streamItr.next(), so the stream handed to the converter is bounded
        // by dataLength.
        spliterator.changeToSizeMode(dataLength)
        // A record whose data section is missing is still produced and given an empty stream
        // instead of failing.
        if (!streamItr.hasNext()) {
            // 退化处理
            return converter(parser, InputStreamSpliterator.NullInputStream)
        }
        val dataStream = streamItr.next()
        return converter(parser, dataStream)
    }
}
