/*
 * Names sequence log files as prefix_start_end plus a suffix and parses start and end back out of
 * such names. Dates play no part, so renameFileName returns the same name as getNewFileName.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDate
import kd.bos.olapServer2.tools.Res

class DefaultSeqLogNameStrategy(prefix: String, fileSuffix: String, zipSuffix: String, fileSuffix2: String, fileHead: Any?)
    : SeqLogNameStrategy(prefix, fileSuffix, zipSuffix, fileSuffix2, fileHead) {

    override fun getNewFileName(start: Long, end: Long): String {
        return "${this.prefix}_${start}_${end}$fileSuffix2"
    }

    override fun renameFileName(start: Long, end: Long, startTime: LocalDate?): String {
        return "${this.prefix}_${start}_${end}$fileSuffix2"
    }

    override fun getZipFileName(start: Long, end: Long, startTime: LocalDate?, endTime: LocalDate?): String {
        return "${this.prefix}_${start}_${end}$zipSuffix"
    }

    override fun getStartAndEnd(fileName: String): Pair<Long, Long> {
        return getStartAndEnd(fileName, this.prefix.length)
    }

    // File names of this strategy carry no dates
    override fun getStartAndEndTime(fileName: String): Pair<LocalDate?, LocalDate?> {
        return Pair(null, null)
    }

    companion object{
        /**
         * Take the name between the underscore after the prefix and the first dot. For prefix
         * "cube" and the name "cube_10_20.log2", the substring from 5 to 10 is "10_20", which
         * gives (10, 20). A missing dot, a count of parts other than two, or a non-numeric part is
         * rethrown as SeqLogSettingException_1 with the name.
         */
        fun getStartAndEnd(name: String, prefixLength: Int): Pair<Long,Long> {
            try {
                val array = name.substring(prefixLength + 1, name.indexOf('.', prefixLength)).split('_')
                require(array.size == 2)
                return Pair(array[0].toLong(), array[1].toLong())
            } catch (e: Exception) {
                throw Res.getRuntimeException(Res.SeqLogSettingException_1, name)
            }
        }
    }
}
