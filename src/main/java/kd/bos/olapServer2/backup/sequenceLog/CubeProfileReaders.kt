/*
 * Builds readers for the profile sequence logs in two on-disk formats. Each public factory pairs a
 * V1 reader with the suffix ".log" and a V2 reader with ".log2" inside a SeqLogReaderProxy, so
 * callers get a single ISeqLogRecordReader. MPS records become ProfileLogData built from a field
 * table. Command records become ProfileCmdData. The field tables are created once in this object
 * and shared by every reader it makes.
 */
package kd.bos.olapServer2.backup.sequenceLog

object CubeProfileReaders {

    /**
     * Each position index matches the array position, 0 to 15. The names and positions are the
     * same as in the V2 table, and only the value type differs: decimal here, hexadecimal there. A
     * change to one table usually needs the same change to the other.
     */
    private val profileLogMpsV1Fields = arrayOf(
            SeqLogField("commandId", 0, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("begin", 1, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("traceId", 2, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("threadName", 3, SeqLogField.FieldValueType.String),
            SeqLogField("commandType", 4, SeqLogField.FieldValueType.String),
            SeqLogField("hashcode", 5, SeqLogField.FieldValueType.String),
            SeqLogField("waitingMetadataLock", 6, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("calculating", 7, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("writing", 8, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("finishing", 9, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("end", 10, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("selectCount", 11, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("writeCount", 12, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("metadataLockTimeSpan", 13, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("dataLockTimeSpan", 14, SeqLogField.FieldValueType.LongDecimal),
            SeqLogField("selectOutputCount", 15, SeqLogField.FieldValueType.LongDecimal))

    /**
     * Unlike the V1 table, this one is public and can be read outside this object.
     */
    val profileLogMpsV2Fields = arrayOf(
            SeqLogField("commandId", 0, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("begin", 1, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("traceId", 2, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("threadName", 3, SeqLogField.FieldValueType.String),
            SeqLogField("commandType", 4, SeqLogField.FieldValueType.String),
            SeqLogField("hashcode", 5, SeqLogField.FieldValueType.String),
            SeqLogField("waitingMetadataLock", 6, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("calculating", 7, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("writing", 8, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("finishing", 9, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("end", 10, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("selectCount", 11, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("writeCount", 12, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("metadataLockTimeSpan", 13, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("dataLockTimeSpan", 14, SeqLogField.FieldValueType.LongHexadecimal),
            SeqLogField("selectOutputCount", 15, SeqLogField.FieldValueType.LongHexadecimal)
    )

    fun createMpsReader(): ISeqLogRecordReader<ProfileLogData> {
        return SeqLogReaderProxy(".log", createMpsV1Reader(),
                ".log2", createMpsV2Reader())
    }

    fun createCmdReader(): ISeqLogRecordReader<ProfileCmdData> {
        return SeqLogReaderProxy(".log", createCmdV1Reader(),
                ".log2", createCmdV2Reader())
    }

    private fun createMpsV1Reader(): ISeqLogRecordReader<ProfileLogData> {
        // The V1 reader receives the field table itself, and the same table is passed to each
        // ProfileLogData.
        return SeqLogV1Reader(profileLogMpsV1Fields) {
            ProfileLogData(it, profileLogMpsV1Fields)
        }
    }

    private fun createMpsV2Reader(): ISeqLogRecordReader<ProfileLogData> {
        // The V2 reader takes no field table, so only ProfileLogData knows the hexadecimal layout.
        return SeqLogV2Reader {
            ProfileLogData(it, profileLogMpsV2Fields)
        }
    }

    private fun createCmdV1Reader(): ISeqLogRecordReader<ProfileCmdData> {
        return SeqLogV1Reader(ProfileLogCmdV1Fields.all) {
            ProfileCmdData(it, ProfileLogCmdV1Fields.commandId, ProfileLogCmdV1Fields.command)
        }
    }

    private fun createCmdV2Reader(): ISeqLogRecordReader<ProfileCmdData> {
        // The V2 command reader needs the data length field. Its factory also gets a command data
        // stream, which is passed on to ProfileCmdData; the V1 command path has no such stream.
        return SeqLogCmdV2Reader(ProfileLogCmdV2Fields.dataLength) { parser, commandDataStream ->
            ProfileCmdData(parser, ProfileLogCmdV2Fields.commandId, ProfileLogCmdV2Fields.command, commandDataStream)
        }
    }

}
