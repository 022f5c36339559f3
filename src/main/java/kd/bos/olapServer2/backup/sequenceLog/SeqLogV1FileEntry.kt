/*
 * Pulls the decimal log id that comes before '#' in a sequence log line, and parseId turns the
 * Long.MIN_VALUE sentinel from tryParseLogId into null.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import kotlin.math.min

class SeqLogV1FileEntry(strategy: SeqLogNameStrategy, file: File):
    SeqLogFileEntry(strategy, file) {

    companion object{
        // Reads the leading digits (at most 20) up to '#'; Long.MIN_VALUE when no id is found
        internal fun tryParseLogId(line: String): Long{
            val length = line.length
            // The '#' has to appear within the first 20 characters, so "123#x" gives 123, while a
            // leading '#' leaves an empty prefix that toLongOrNull rejects, giving the sentinel.
            for (i in 0 until min(length, 20)) {
                val charAt = line[i]
                when (charAt) {
                    in '0' .. '9' -> {}
                    '#' -> return line.substring(0, i).toLongOrNull() ?: Long.MIN_VALUE
                    else ->  return Long.MIN_VALUE
                }
            }
            return Long.MIN_VALUE
        }
    }

    override fun parseId(line: String?): Long? {
        val logId = if (line != null) tryParseLogId(line) else Long.MIN_VALUE
        return if (logId == Long.MIN_VALUE) null else logId
    }

}
