/*
 * Selects sequence-log data for an explicit set of version ids: an entry passes when its start–end
 * span overlaps the smallest-to-largest version range, and a record passes when its id is in the
 * set.
 */
package kd.bos.olapServer2.backup.sequenceLog

class MoreVersionFilter (versions: Array<Long>) : ISeqLogFilter
{
    private val _versions: Array<Long> = versions.sortedArray();
    private var _hasMatchEnd = false;

    /**
     * 如果指定了版本，则需要指定版本的范围与这条日志的范围有交集
     */
    override fun match(entry: SeqLogEntry): Boolean {
        if (_versions.isEmpty()) return false;
        return _versions.first() <= entry.end && entry.start <= _versions.last()
            ;
    }

    override fun match(record: ISeqLogRecord): Boolean {
        if (_versions.isNotEmpty() && !_hasMatchEnd)
        {
            val id = record.id
            return if (_versions.contains(id)) {
                if (id == _versions.last()) {
                    // After the largest version matches, every later record is rejected: with
                    // versions [3, 9], record 3 arriving after 9 returns false.
                    _hasMatchEnd = true;
                }
                true;
            }
            else{
                false;
            }
        }

        return false;
    }
}
