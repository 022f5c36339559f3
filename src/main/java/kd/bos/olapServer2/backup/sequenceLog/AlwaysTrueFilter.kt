/*
 * A filter that accepts every log entry and every record without condition.
 */
package kd.bos.olapServer2.backup.sequenceLog

/**
 * 恒真的过滤器
 */
object AlwaysTrueFilter : ISeqLogFilter {

    override fun match(entry: SeqLogEntry): Boolean {
        return true
    }

    override fun match(record: ISeqLogRecord): Boolean {
        return true
    }
}
