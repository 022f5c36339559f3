/*
 * Defines V2 command log fields by position: a hexadecimal long command ID and data length, then
 * the command as a stream, with all keeping that order.
 */
package kd.bos.olapServer2.backup.sequenceLog

/**
 * 命令日志V2格式的字段：命令ID、数据长度、命令内容（流）。
 */
object ProfileLogCmdV2Fields {
    val commandId = SeqLogField("commandId", 0, SeqLogField.FieldValueType.LongHexadecimal)
    val dataLength = SeqLogField("dataLength", 1, SeqLogField.FieldValueType.LongHexadecimal)
    val command = SeqLogField("command", 2, SeqLogField.FieldValueType.Stream)
    val all = arrayOf(
        commandId, dataLength, command
    )
}
