package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A large payload written as a stream: it stays in a pooled buffer up to bufferSize bytes and
 * moves to a temporary file beyond that.
 */
class BigStreamCache : OutputStream() {
    private var buffer: ByteBuffer? = getOrCreateByteBuffer()
    private var file: File? = null
    private var fileStream: FileOutputStream? = null

    override fun write(b: Int) {
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        val buf = buffer
        if (buf != null && buf.remaining() >= len) {
            buf.put(b, off, len)
            return
        }
        val stream = fileStream ?: spill()
        stream.write(b, off, len)
    }

    private fun spill(): FileOutputStream {
        val tempFile = File.createTempFile("bigStream", ".tmp").also { it.deleteOnExit() }
        val stream = FileOutputStream(tempFile)
        buffer?.let {
            stream.write(it.array(), 0, it.position())
            release(it)
        }
        buffer = null
        file = tempFile
        fileStream = stream
        return stream
    }

    /**
     * The data while it is held in memory, with limit at its length.
     */
    fun tryGetInMemoryByteBuffer(): ByteBuffer? = buffer?.let { ByteBuffer.wrap(it.array(), 0, it.position()) }

    fun tryGetTempFile(): File? {
        fileStream?.flush()
        return file
    }

    override fun close() {
        fileStream?.close()
    }

    companion object {
        private const val bufferSize = 1 shl 20
        private const val poolSize = 16
        private val pool = ConcurrentLinkedQueue<ByteBuffer>()

        fun getOrCreateByteBuffer(): ByteBuffer = pool.poll() ?: ByteBuffer.allocate(bufferSize)

        /**
         * Gives a buffer back to the pool; buffers of another size are dropped.
         */
        fun release(buf: ByteBuffer) {
            if (buf.capacity() == bufferSize && buf.hasArray() && pool.size < poolSize) {
                buf.clear()
                pool.offer(buf)
            }
        }
    }
}
