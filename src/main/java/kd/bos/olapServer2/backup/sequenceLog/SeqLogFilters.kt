/*
 * Builds composite sequence-log filters that apply two filters with short-circuit AND or OR, both
 * to entries and to records.
 */
package kd.bos.olapServer2.backup.sequenceLog

infix fun ISeqLogFilter?.and(filter: ISeqLogFilter): ISeqLogFilter {
    // A null left side returns the right filter itself, so a chain of filters can be folded
    // starting from null.
    val self = this ?: return filter
    return object :ISeqLogFilter {
        override fun match(entry: SeqLogEntry): Boolean {
            return self.match(entry) && filter.match(entry)
        }

        override fun match(record: ISeqLogRecord): Boolean {
            return self.match(record) && filter.match(record)
        }
    }
}

infix fun ISeqLogFilter?.or(filter: ISeqLogFilter): ISeqLogFilter {
    val self = this ?: return filter
    return object :ISeqLogFilter {
        override fun match(entry: SeqLogEntry): Boolean {
            return self.match(entry) || filter.match(entry)
        }

        override fun match(record: ISeqLogRecord): Boolean {
            return self.match(record) || filter.match(record)
        }
    }
}
