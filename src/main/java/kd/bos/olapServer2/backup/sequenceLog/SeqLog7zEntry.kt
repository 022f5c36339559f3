/*
 * Represents a sequence log 7z archive on disk and builds such archives from plain log files.
 * Listing reads only the entry names and wraps each with this container, closing the archive
 * before returning. create7zFile writes all sources into a .tmp file and checks the continue token
 * between chunks. It renames the result to the target name only after the archive is finished, and
 * it deletes the temporary file on any failure.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.BufferedInputStream
import java.io.File
import java.util.concurrent.CancellationException

import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeInputStream

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile

/**
 * 表示7z的压缩文件。
 */
class SeqLog7zEntry(strategy: SeqLogNameStrategy, val file: File) :
        SeqLogContainerEntry<SeqLog7zItemEntry>(strategy, file.name) {

    /**
     * Each call reopens the archive, and each item is identified only by its entry name.
     */
    override fun getEntriesCore(): Array<SeqLog7zItemEntry> {
        var result = arrayListOf<SeqLog7zItemEntry>()
        SevenZFile(file).use {
            it.entries.forEach { elem ->
                val name = elem.name
                result.add(SeqLog7zItemEntry(strategy, this, name))
            }
        }
        return result.toTypedArray()
    }

    override fun toString(): String {
        return "[${start},${end}]${file.name}"
    }

    companion object {
        fun create7zFile(rootPath: String, target: String, source: Array<SeqLogFileEntry>,
                         strategy: SeqLogNameStrategy, token: IContinueToken): SeqLog7zEntry {
            // Any temporary file left over from an earlier run is deleted before writing starts.
            val tmpFile = Paths.get(rootPath, "$target.tmp").toFile()
            var needDeletedFile: File? = tmpFile
            try {
                if (tmpFile.exists()) {
                    tmpFile.delete()
                }
                SevenZOutputFile(tmpFile).use { sevenZOutput ->
                    var byteArrayCache = ByteArray(16 * 1024)
                    for (elem in source) {
                        val archiveEntry = SevenZArchiveEntry()
                        val file = elem.file
                        archiveEntry.name = file.name
                        sevenZOutput.putArchiveEntry(archiveEntry)
                        BufferedInputStream(file.safeInputStream()).use { sourceReader ->
                            var length = sourceReader.read(byteArrayCache)
                            // When the token says stop, copying ends early and the archive is
                            // dropped, not finished and renamed.
                            while (length >= 0 && token.canContinue()) {
                                sevenZOutput.write(byteArrayCache, 0, length)
                                length = sourceReader.read(byteArrayCache)
                            }
                            // length is non-negative here only when the token stopped the loop
                            // with data still unread, because end of file yields -1 and falls
                            // through.
                            if (length >= 0) throw CancellationException()
                        }
                        sevenZOutput.closeArchiveEntry()
                    }
                    sevenZOutput.finish()
                }
                val targetFile = Paths.get(rootPath, target).toFile()
                // A false result from renameTo becomes an IllegalArgumentException, so the catch
                // below deletes the temporary file.
                val success = tmpFile.renameTo(targetFile)
                if (!success) {
                    throw IllegalArgumentException("$tmpFile rename to ${Paths.get(rootPath, target)} failed.")
                }
                // After the rename the temporary path no longer holds the archive, so clearing
                // this stops the catch block from deleting anything.
                needDeletedFile = null
                return SeqLog7zEntry(strategy, targetFile)
            } catch (e: Throwable) {
                // Cleans up after cancellation or any other error, then rethrows the original
                // throwable unchanged.
                needDeletedFile?.delete()
                throw e
            }
        }
    }
}
