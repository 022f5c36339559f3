/*
 * A filter that rejects every log entry and every record, whatever their content.
 */
package kd.bos.olapServer2.backup.sequenceLog

/**
 * 恒假的过滤器
 */
object AlwaysFalseFilter : ISeqLogFilter {

    override fun match(entry: SeqLogEntry): Boolean {
        return false
    }

    override fun match(record: ISeqLogRecord): Boolean {
        return false
    }
}
