/*
 * Appends log commands to one file in append mode, and writes the given head first only when the
 * file is empty at open. Commands are dispatched by runtime type, and buffers and spilled files
 * are consumed as they are written.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.safeInputStream

internal class SeqLogFileWriter(file: File, private val fileHead: Any?) : Closeable {
    private val output = FileOutputStream(file, true)
    private val channel = output.channel

    init {
        if (file.length() == 0L) {
            writeHead()
        }
    }

    private fun writeHead() {
        if (fileHead != null) {
            write(fileHead)
        }
    }

    fun write(cmdData: Any) {
        // Iterables recurse through each element and skip nulls, so nested lists flatten. Any
        // other type throws NotSupportedException.
        when (cmdData) {
            is ByteBuffer -> write(cmdData)
            is Iterable<*> -> write(cmdData)
            is File -> write(cmdData)
            is ByteArray -> write(cmdData)
            else -> throw NotSupportedException()
        }
    }

    private fun write(items : Iterable<*>) {
        for (item in items){
            if (item != null) {
                write(item)
            }
        }
    }

    private fun write(value: ByteArray) {
        output.write(value)
    }

    private fun write(value: ByteBuffer) {
        channel.write(value)
        // The buffer is handed back to BigStreamCache after writing, so callers must not reuse it.
        BigStreamCache.release(value)
    }

    private fun write(file: File) {
        val length = file.length()
        file.safeInputStream().use {otherStream ->
            channel.transferFrom(
                otherStream.channel,
                channel.position(),
                length
            )
        }
        // The source file's bytes are copied in at the channel's current position, and then the
        // source file is deleted.
        file.delete()
    }

    fun flush() {
        output.flush()
    }

    override fun close() {
        channel.close()
        output.close()
    }
}
