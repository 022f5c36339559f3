/*
 * Takes a log id from the text before the first comma of a line and reads it as hexadecimal.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File

class SeqLogV2FileEntry(
    strategy: SeqLogNameStrategy,
    file: File
) : SeqLogFileEntry(strategy, file) {

    override fun parseId(line: String?): Long? {
        if (line == null) return null
        val index = line.indexOf(',')
        if (index == -1) return null
        if (!line.substring(0, index).all { LogMessage.inDigitsRange(it.code.toByte()) }) return null
        // The digits are read in base 16, so a prefix of "10" gives 16.
        return line.substring(0, index).toLong(16)
    }

}
