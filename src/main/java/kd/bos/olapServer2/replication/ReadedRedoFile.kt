/*
 * Keeps at most one redo file channel open, switching when the next page falls in another file.
 * hasNext reads the next page ahead and caches it, and next hands it out and advances by one page,
 * so repeated hasNext calls read a page only once.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kd.bos.olapServer2.common.Paths

/**
 * Reads the pages of [ctx.start, ctx.readablePageEnd) from the redo files of redoPath, in LSN
 * order. It stops early at the first page that is not (yet) on disk.
 */
class ReadedRedoFile(private val redoPath: String, private val ctx: SlaveLSNContext) : Closeable, Iterator<ReadedRedoPage> {
    private var channel: FileChannel? = null
    private var channelFileLsn = -1L
    private var nextPage = ctx.start
    private var current: RedoPage? = null

    override fun hasNext(): Boolean {
        // Once the range end is reached no read is attempted.
        if (current == null && nextPage < ctx.readablePageEnd) {
            current = readPage(nextPage)
        }
        return current != null
    }

    override fun next(): ReadedRedoPage {
        if (!hasNext()) throw NoSuchElementException()
        val page = current!!
        current = null
        nextPage = LSNUtil.nextPageLSN(nextPage)
        return ReadedRedoPage(page)
    }

    private fun readPage(pageLsn: Long): RedoPage? {
        val fileLsn = LSNUtil.fileLSN(pageLsn)
        if (fileLsn != channelFileLsn) {
            channel?.close()
            channel = null
            channelFileLsn = fileLsn
            val file = Paths.get(redoPath, LSNUtil.getFileName(fileLsn)).toFile()
            // A missing file leaves the channel null, which ends iteration.
            if (file.exists()) channel = RandomAccessFile(file, "r").channel
        }
        val ch = channel ?: return null
        val position = pageLsn - fileLsn
        // A page only partly written so far is treated as absent.
        if (ch.size() < position + LSNUtil.pageSize) return null
        val buffer = ByteBuffer.allocate(LSNUtil.pageSize.toInt())
        while (buffer.hasRemaining()) {
            // Positional reads leave the channel position untouched; a short read continues where
            // the buffer stopped.
            if (ch.read(buffer, position + buffer.position()) < 0) return null
        }
        val page = RedoPage(buffer.array())
        // A page whose header LSN differs from the one expected also ends iteration.
        return if (page.pageLSN == pageLsn) page else null
    }

    override fun close() {
        channel?.close()
        channel = null
    }
}
