/*
 * Keeps sequence log entries and records up to an end time. Once a record with a later time is
 * seen, this instance rejects every further record, so it is meant for one ordered pass.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

class EndTimeFilter(val endTime: LocalDateTime) : ISeqLogFilter {

    private var _hasNotMatch = false
    /**
     * This is converted in the system default zone so it can be compared with record.time.
     */
    private val _endTimeLong = endTime.atZone(ZoneOffset.systemDefault()).toInstant().toEpochMilli()
    private val _endDate: LocalDate = endTime.toLocalDate()

    override fun match(entry: SeqLogEntry): Boolean {
        return entry.startTime?.isAfter(_endDate) != true
    }

    override fun match(record: ISeqLogRecord): Boolean {

        if (_hasNotMatch) {
            return false
        }

        // A record without a time always passes, unless the filter has already tripped.
        val time = record.time ?: Long.MIN_VALUE

        if (time == Long.MIN_VALUE) {
            return true
        }

        if (time > _endTimeLong){
            _hasNotMatch = true
            return false
        }

        return true
    }
}
