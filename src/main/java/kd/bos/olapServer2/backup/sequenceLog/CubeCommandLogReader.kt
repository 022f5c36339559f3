/*
 * Builds the reader for kernel command logs. It hands a proxy the ".log" suffix with a line-based
 * text reader and the ".log2" suffix with a field-based reader, and both produce CommandLogRecord.
 * The text reader joins a header line and the blank or '['-prefixed lines after it into one
 * command. The field-based reader takes rows whose fields are id, traceId, time offset and data
 * length, all hexadecimal, followed by the command stream.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream
import kd.bos.olapServer2.backup.sequenceLog.SeqLogField.FieldValueType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * 序列日志读取器(内核独有的序列日志读取器)
 */
object CubeCommandLogReader {

    fun createReader(): ISeqLogRecordReader<CommandLogRecord> {
        return SeqLogReaderProxy(".log", createV1Reader(), ".log2", createV2Reader())
    }

    private fun createV1Reader(): ISeqLogRecordReader<CommandLogRecord> {
        return SeqLogCmdV1Reader()
    }

    private fun createV2Reader(): ISeqLogRecordReader<CommandLogRecord> {
        // Each parsed row and its command stream become a CommandLogV2Record.
        return SeqLogCmdV2Reader(dataLengthField) { parser, stream ->
            CommandLogV2Record(parser, stream)
        }
    }

    private class SeqLogCmdV1Reader : ISeqLogRecordReader<CommandLogRecord> {

        override fun getRecords(fileName: String, source: InputStream): Flow<CommandLogRecord> = flow {

            // Kotlin's reader() decodes the stream as UTF-8.
            val reader = source.reader().buffered()
            var s = reader.readLine()

            while (s != null) {
                val cmd = StringBuilder(4096)
                val id = SeqLogV1FileEntry.tryParseLogId(s)

                // 非日志头的行直接跳过
                if (id == Long.MIN_VALUE) {
                    s = reader.readLine()
                    continue
                }

                // The command starts after the first '#'. With no '#', indexOf gives -1, so the
                // whole line is taken.
                cmd.append(s, s.indexOf('#') + 1, s.length)

                s = reader.readLine()

                // The first line that is neither blank nor '['-prefixed ends the command. It stays
                // in s and is checked as a possible header on the next pass.
                while (s != null && (s.isBlank() || s.startsWith('['))) {
                    cmd.append('\n').append(s)
                    s = reader.readLine()
                }
                val record = CommandLogV1Record(id, cmd)
                emit(record)

            }
        }.flowOn(Dispatchers.IO)
    }

    private class CommandLogV1Record(override val id: Long,
                                     private val cmdStringBuilder: StringBuilder) : CommandLogRecord() {

        /**
         * Text logs carry no trace id or time, so these are -1 and null.
         */
        override val traceId: Long
            get() = -1L

        override val time: Long?
            get() = null

        override val command: InputStream get() {
            val s = cmdStringBuilder.toString()
            // The text is re-encoded as UTF-8, matching the decoding above. Each access returns a
            // new stream.
            val bytes = s.toByteArray()
            return bytes.inputStream()
        }
    }

    private class CommandLogV2Record : CommandLogRecord {

        private val parser: SeqLogRowParser
        private val cmd: InputStream

        constructor(parser: SeqLogRowParser, cmd: InputStream) {
            this.parser = parser
            this.cmd = cmd
        }

        /**
         * Values are read from the parser on each access rather than stored in the record.
         */
        override val id get() = parser.getLongValue(idField)

        override val traceId get() = parser.getLongValue(traceIdField)

        override val time get() = parser.getLongValue(timeOffsetField)

        override val command get() = cmd
    }

    /**
     * The numbers follow the row order: id 0, traceId 1, time offset 2, data length 3, command 4.
     */
    private val dataLengthField = SeqLogField("dataLength", 3, FieldValueType.LongHexadecimal)
    private val idField = SeqLogField("id", 0, FieldValueType.LongHexadecimal)
    private val traceIdField = SeqLogField("traceId", 1, FieldValueType.LongHexadecimal)
    private val timeOffsetField = SeqLogField("timeOffset", 2, FieldValueType.LongHexadecimal)

    val commandLogV2Fields = arrayOf(
            idField,
            traceIdField,
            timeOffsetField,
            dataLengthField,
            SeqLogField("command", 4, FieldValueType.Stream))
}
