/*
 * Holds one channel, for the segment of the last page written, and reopens it when a page falls in
 * another segment, pruning old segments at each switch. Every page is written at its offset in the
 * segment and forced to disk before writePage returns.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kd.bos.olapServer2.common.Paths

/**
 * Writes pages into the redo files of redoPath, one file per LSNUtil.fileSize bytes of LSN, and
 * keeps at most keepSegments files. Pages from ctx.nextWritePage on are rewritten, so anything
 * stale past it is cut off first.
 */
class WritedRedoFile(private val redoPath: String, ctx: LSNContext, private val keepSegments: Int) : Closeable {
    private var channel: FileChannel? = null
    private var channelFileLsn = -1L

    init {
        File(redoPath).mkdirs()
        val file = Paths.get(redoPath, LSNUtil.getFileName(ctx.nextWritePage)).toFile()
        // Offset of the next page inside its segment. For example, with segment LSN 0 and
        // nextWritePage 8192, the file is cut to 8192 bytes.
        val offset = ctx.nextWritePage - LSNUtil.fileLSN(ctx.nextWritePage)
        if (file.exists() && file.length() > offset) {
            RandomAccessFile(file, "rw").use { it.setLength(offset) }
        }
    }

    @Synchronized
    fun writePage(page: RedoPage) {
        val fileLsn = LSNUtil.fileLSN(page.pageLSN)
        if (fileLsn != channelFileLsn) {
            channel?.close()
            val file = Paths.get(redoPath, LSNUtil.getFileName(fileLsn)).toFile()
            channel = RandomAccessFile(file, "rw").channel
            channelFileLsn = fileLsn
            removeOldSegments()
        }
        val ch = channel!!
        val buffer = ByteBuffer.wrap(page.bytes)
        var position = page.pageLSN - fileLsn
        while (buffer.hasRemaining()) {
            // FileChannel.write may write only part of the buffer, so the loop runs until the
            // whole page is written.
            position += ch.write(buffer, position)
        }
        ch.force(false)
    }

    private fun removeOldSegments() {
        // Keeps the last keepSegments files in name order. With 5 files and keepSegments 3, the
        // first 2 are deleted; nothing is deleted when keepSegments covers them all.
        val files = File(redoPath).listFiles { _, name -> name.endsWith(LSNUtil.redoExtension) }?.sortedBy { it.name } ?: return
        for (i in 0 until files.size - keepSegments) {
            files[i].delete()
        }
    }

    @Synchronized
    override fun close() {
        channel?.close()
        channel = null
        channelFileLsn = -1L
    }
}
