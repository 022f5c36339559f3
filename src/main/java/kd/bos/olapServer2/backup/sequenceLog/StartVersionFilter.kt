/*
 * Keeps entries whose end reaches the given version, then passes records from the first one whose
 * id is at least that version; a Long.MIN_VALUE id never opens that gate.
 */
package kd.bos.olapServer2.backup.sequenceLog

class StartVersionFilter(val version: Long): ISeqLogFilter {

    private var _hasMatch: Boolean = false

    override fun match(entry: SeqLogEntry): Boolean {
        return version <= entry.end
    }

    override fun match(record: ISeqLogRecord): Boolean {
        if (_hasMatch){
            return true
        }
        val id = record.id
        if (id != Long.MIN_VALUE && id >= version){
            _hasMatch = true
            return true
        }
        return false
    }

}
