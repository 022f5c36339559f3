/*
 * Reads the legacy tab-separated backup.record format into memory. It cannot be saved, so its only
 * use is to be upgraded to V2.
 */
package kd.bos.olapServer2.replication

import java.io.BufferedReader
import java.io.InputStreamReader

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileInputStreamSafeConstructor

import org.apache.commons.csv.CSVFormat
import org.apache.commons.io.input.BOMInputStream

class BackupRecordMetadataBuilderV1(private val path: String) : BackupRecordMetadataBuilder(path) {
    override val backRecords: MutableList<BackupRecord> = ArrayList()

    fun initBackupRecords() {
        val backupRecordPath = Paths.get(path, backupRecordFileName).toString()
        val csvFormat = CSVFormat.DEFAULT.withDelimiter('\t')
        // BOMInputStream removes a leading byte-order mark before UTF-8 decoding, so the first
        // name does not carry it. Each row is appended, so calling this twice duplicates every
        // record.
        csvFormat.parse(BufferedReader(
            InputStreamReader(
                BOMInputStream(fileInputStreamSafeConstructor(backupRecordPath)
                ), Charsets.UTF_8
            )
        )).use { csvReader ->
            for (record in csvReader) {
                this.backRecords.add(BackupRecord(record))
            }
        }
    }

    override fun save() {
        // upgrade never calls this. It saves through the new V2 builder instead.
        throw NotSupportedException("BackupRecordMetadataBuilderV1 not support save method.")
    }
}
