/*
 * Builds one profiling record from a parsed sequence log row and turns it into a row of display
 * strings for export. The constructor reads sixteen values from the parser by position in the
 * supplied field array, and id and time expose the command ID and start time to the record
 * interface. getExportTableArray reorders them into fifteen columns, showing nanosecond durations
 * as milliseconds, -1 as blank and the start time as local date-time text.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.text.DecimalFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

class ProfileLogData(parser: SeqLogRowParser, fields: Array<SeqLogField>) : ISeqLogRecord {
    /**
     *  命令ID
     */
    val commandId: Long

    /**
     * 开始时间
     */
    val begin: Long

    /**
     *  追踪ID
     */
    val traceId: Long

    /**
     *  线程名称
     */
    val threadName: String

    /**
     *  命令类型
     */
    val commandType: String

    /**
     *  执行命令内容哈希
     */
    val hashcode: String


    /**
     *  等待元数据锁时长
     */
    val waitingMetadataLock: Long

    /**
     *  计算时长
     */
    val calculating: Long

    /**
     *  写入时长
     */
    val writing: Long

    /**
     *  完成时长
     */
    val finishing: Long

    /**
     *  结束时长
     */
    val end: Long


    /**
     *  选择行的行数
     */
    val selectCount: Long

    /**
     *  写入行的行数
     */
    val writeCount: Long

    /**
     *  元数据锁耗时
     */
    val metadataLockTimeSpan: Long
    /**
     *  数据锁耗时
     */
    val dataLockTimeSpan: Long

    /**
     *  selectOutput的行数
     */
    val selectOutputCount: Long

    /**
     * Values are taken strictly by index, so fields must hold at least sixteen entries in exactly
     * this order; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    init {
        commandId = parser.getLongValue(fields[0])
        begin = parser.getLongValue(fields[1])
        traceId = parser.getLongValue(fields[2])
        threadName = parser.getStringValue(fields[3])
        commandType = parser.getStringValue(fields[4])
        hashcode = parser.getStringValue(fields[5])
        waitingMetadataLock = parser.getLongValue(fields[6])
        calculating = parser.getLongValue(fields[7])
        writing = parser.getLongValue(fields[8])
        finishing = parser.getLongValue(fields[9])
        end = parser.getLongValue(fields[10])
        selectCount = parser.getLongValue(fields[11])
        writeCount = parser.getLongValue(fields[12])
        metadataLockTimeSpan = parser.getLongValue(fields[13])
        dataLockTimeSpan = parser.getLongValue(fields[14])
        selectOutputCount = parser.getLongValue(fields[15])
    }

    override val id: Long get() {
        return commandId
    }

    override val time: Long get() {
        return begin
    }

    /**
     * Column order differs from the field order and hashcode is left out, giving fifteen cells;
     * anything reading this array depends on these indexes.
     */
    fun getExportTableArray(): Array<Any?> {
        var os: Array<Any?> = arrayOfNulls(15)

        os[0] = (threadName)
        os[1] = (commandType)
        os[2] = (commandId)
        os[3] = (dealNum(traceId))
        os[4] = (dealTimeToDate(begin))
        os[5] = (dealTimeToMs(waitingMetadataLock))
        os[6] = (dealTimeToMs(calculating))
        os[7] = (dealTimeToMs(writing))
        os[8] = (dealTimeToMs(finishing))
        os[9] = (dealTimeToMs(end))
        os[10] = (dealNum(selectCount))
        os[11] = (dealNum(writeCount))
        os[12] = (dealTimeToMs(metadataLockTimeSpan))
        os[13] = (dealTimeToMs(dataLockTimeSpan))
        os[14] = (dealNum(selectOutputCount))

        return os
    }

    companion object {
        /**
         * Treats time as epoch milliseconds and renders it in the JVM default zone with a leading
         * tab; unlike the other helpers it does not check for -1.
         */
        private fun dealTimeToDate(time: Long): String {
            return "\t" + formatter.format(
                LocalDateTime.ofInstant(
                    Date(time).toInstant(),
                    ZoneId.systemDefault()
                )
            )
        }

        // 纳秒转换为毫秒
        private fun dealTimeToMs(time: Long): String {
            if (time == -1L) {
                return ""
            } else {
                // Divides by one million, so 2,500,000 ns gives 2.5, printed as "2.500"; the
                // pattern #.000 drops the leading zero below one, so 500,000 gives ".500".
                return df.format(time / 1000_000.0)
            }
        }

        private fun dealNum(num: Long): String {
            // -1 marks an absent count and exports as an empty cell; every other value, including
            // 0, prints as plain decimal.
            if (num == -1L) {
                return ""
            }
            return num.toString()
        }

        private var df = DecimalFormat("#.000")

        private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    }
}
