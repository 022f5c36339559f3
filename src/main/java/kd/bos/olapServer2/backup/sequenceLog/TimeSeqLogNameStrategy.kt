/*
 * Builds and parses sequence log file names of the form prefix-startDate-endDate_start_end
 * followed by a suffix, with dates written as yyyyMMdd. New files carry today's date twice,
 * renamed files keep their start date and take today as the end, and zip names take both dates
 * from the caller. getStartAndEnd later recovers the two ids from such a name.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kd.bos.olapServer2.tools.Res

class TimeSeqLogNameStrategy(
    prefix: String,
    fileSuffix: String,
    zipSuffix: String,
    fileSuffix2: String,
    fileHead: Any?
): SeqLogNameStrategy(prefix, fileSuffix, zipSuffix, fileSuffix2, fileHead) {

    companion object{

        private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd")

        fun LocalDate.toSeqDateString(): String {
            return DATE_TIME_FORMATTER.format(this)
        }

        fun parseLocalDate(timeStr: String): LocalDate {
            return LocalDate.parse(timeStr, DATE_TIME_FORMATTER)
        }
    }

    override fun getNewFileName(start: Long, end: Long): String {
        val nowStr = LocalDate.now().toSeqDateString()
        return "$prefix-$nowStr-${nowStr}_${start}_$end$fileSuffix2"
    }

    override fun renameFileName(start: Long, end: Long, startTime: LocalDate?): String {
        // Throws IllegalArgumentException when no start date is given, and the zip name below
        // needs both dates in the same way.
        require(startTime != null)
        val nowStr = LocalDate.now().toSeqDateString()
        val startTimeStr = startTime.toSeqDateString()
        return "$prefix-$startTimeStr-${nowStr}_${start}_$end$fileSuffix2"
    }

    override fun getZipFileName(start: Long, end: Long, startTime: LocalDate?, endTime: LocalDate?): String {
        require(startTime != null)
        require(endTime != null)
        val startTimeStr = startTime.toSeqDateString()
        val endTimeStr = endTime.toSeqDateString()
        return "$prefix-$startTimeStr-${endTimeStr}_${start}_$end$zipSuffix"
    }

    override fun getStartAndEnd(fileName: String): Pair<Long, Long> {
        try{
            // With prefix "seq", the name "seq-D1-D2_5_9.log" is cut after "seq-" up to the first
            // '.', leaving "D1-D2_5_9", which splits into the date part, 5 and 9.
            val slices = fileName.substring(prefix.length + 1, fileName.indexOf('.', prefix.length)).split('_')
            require(slices.size == 3)
            val start: Long = slices[1].toLong()
            val end: Long = slices[2].toLong()
            return Pair(start, end)
        }
        catch (t: Throwable){
            throw Res.getRuntimeException(Res.SeqLogSettingException_1, fileName)
        }
    }

    override fun getStartAndEndTime(fileName: String): Pair<LocalDate?, LocalDate?> {
        return splitTime(fileName, prefix)
    }

}
