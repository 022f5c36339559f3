/*
 * Defines V1 command log fields by position: a decimal long command ID at 0, then the command
 * string at 1.
 */
package kd.bos.olapServer2.backup.sequenceLog

/**
 * 命令日志V1格式的字段：命令ID、命令内容。
 */
object ProfileLogCmdV1Fields {
    val commandId = SeqLogField("commandId", 0, SeqLogField.FieldValueType.LongDecimal)
    val command = SeqLogField("command", 1, SeqLogField.FieldValueType.String)
    val all = arrayOf(
        commandId,
        command
    )
}
