/*
 * Defines the naming contract for sequence-log files. Subclasses turn start and end sequence
 * numbers, and optional dates, into plain, renamed or zipped names, and parse those names back.
 * The companion extracts the date range that sits after the prefix.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDate

import kd.bos.olapServer2.tools.Res

sealed class SeqLogNameStrategy(val prefix: String, val fileSuffix: String, val zipSuffix: String,
                                  val fileSuffix2:String,val fileHead:Any?) {
    companion object {
        const val LOG_SUFFIX = ".log"
        const val LOG_SUFFIX2 = ".log2"
        const val LOG_ZIP_SUFFIX = ".logz"

        fun splitTime(fileName: String, prefix: String): Pair<LocalDate, LocalDate> {
            try {
                // Takes the text that starts one character after the prefix and runs up to the
                // first underscore, then splits it on '-'. Exactly two date parts are required.
                val timeArray = fileName.substring(prefix.length + 1, fileName.indexOf("_")).split("-")
                require(timeArray.size == 2)
                return Pair(parseLocalDate(timeArray[0]), parseLocalDate(timeArray[1]))
            } catch (e: Throwable) {
                throw Res.getRuntimeException(Res.SeqLogSettingException_4, fileName)
            }
        }

        fun parseLocalDate(timeStr: String):LocalDate {
            return TimeSeqLogNameStrategy.parseLocalDate(timeStr)
        }

    }

    abstract fun getNewFileName(start: Long, end: Long): String

    abstract fun renameFileName(start: Long, end: Long, startTime: LocalDate?): String

    abstract internal fun getZipFileName(start: Long, end: Long, startTime: LocalDate?, endTime: LocalDate?): String

    abstract fun getStartAndEnd(fileName: String): Pair<Long, Long>

    abstract fun getStartAndEndTime(fileName: String): Pair<LocalDate?, LocalDate?>
}
