/*
 * Writes the redo log records between two LSNs to a text file, one record after another. parse
 * sets up the LSN range in a SlaveLSNContext, lets RedoRecordReader walk the redo files under
 * redoPath, and prefixes each record with its start page's LSN, version and timestamp.
 */
package kd.bos.olapServer2.tools

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Locale

import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.replication.RedoRecordReader
import kd.bos.olapServer2.replication.SlaveLSNContext

class RedoParser (
    private val startLSN: Long,
    private val endLSN: Long,
    private val redoPath: String,
    private val parseFilePath: String
) {
    fun parse() {
        val slaveLSNContext = SlaveLSNContext(startLSN, endLSN, -1)
        val recordItr = RedoRecordReader(redoPath, slaveLSNContext)
        val parseFile = fileSafeConstructor(parseFilePath)
        // The check runs before the output stream is opened, so a directory path fails without
        // writing anything.
        if (parseFile.isDirectory) throw RuntimeException("$parseFilePath is a directory, but required a file.")
        BufferedWriter(OutputStreamWriter(parseFile.safeOutputStream())).use {
            while (recordItr.next()) {
                val recordWithPage = recordItr.current
                val page = recordWithPage.startPage
                val record = recordWithPage.record
                val lsn = page.pageLSN
                val version = page.version
                val sdf = SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE)
                sdf.applyPattern("yyyy-MM-dd HH:mm:ss")
                val timestamp = sdf.format(page.timestamp)
                // A record from page LSN 120, version 3 is prefixed with "[120 3 yyyy-MM-dd
                // HH:mm:ss] ", followed by the record's string form.
                val lineHead = "[$lsn $version $timestamp] "
                it.append(lineHead + record)
            }
        }
    }
}
