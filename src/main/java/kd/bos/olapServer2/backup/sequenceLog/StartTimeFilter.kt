/*
 * Keeps sequence log data from a start moment onward: entries are judged by end date and records
 * by millisecond time, and once one record reaches the start, every later record passes without a
 * check.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

class StartTimeFilter(val startTime: LocalDateTime): ISeqLogFilter {

    private val _startTimeLong = startTime.atZone(ZoneOffset.systemDefault()).toInstant().toEpochMilli()
    private val _startDate: LocalDate = startTime.toLocalDate()

    private var _hasMatch: Boolean = false

    override fun match(entry: SeqLogEntry): Boolean {

        val endTime = entry.endTime
        // The comparison is by day, so an entry ending on the start date is kept, and an entry
        // with no end time is kept too.
        if (endTime != null && endTime.isBefore(_startDate)) {
            return false
        }
        return true
    }

    override fun match(record: ISeqLogRecord): Boolean {
        if (_hasMatch) {
            return true
        }
        // A missing time becomes Long.MIN_VALUE, so that record can never open the latch.
        val beginTime: Long = record.time ?: Long.MIN_VALUE
        if (beginTime >= _startTimeLong) {
            _hasMatch = true
            return true
        }
        return false
    }
}
