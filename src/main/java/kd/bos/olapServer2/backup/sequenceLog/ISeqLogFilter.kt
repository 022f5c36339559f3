/*
 * Filters at two levels: whole log entries first, then the records inside them.
 */
package kd.bos.olapServer2.backup.sequenceLog

interface ISeqLogFilter {
    fun match(entry: SeqLogEntry): Boolean

    fun match(record: ISeqLogRecord): Boolean
}
