/*
 * Same as EndTimeFilter but by id. Once a record id goes above version, every further record is
 * rejected. An id of Long.MIN_VALUE passes until then.
 */
package kd.bos.olapServer2.backup.sequenceLog

class EndVersionFilter(val version: Long) : ISeqLogFilter{

    private var _hasNotMatch = false

    override fun match(entry: SeqLogEntry): Boolean {
        return entry.start <= version
    }

    override fun match(record: ISeqLogRecord): Boolean {

        if (_hasNotMatch) {
            return false
        }

        if (record.id == Long.MIN_VALUE) {
            return true
        }

        if (record.id > version){
            _hasNotMatch = true
            return false
        }
        return true
    }
}
