/*
 * Limits reading to a given size, and overrides skip to consume bytes through read so that skipped
 * bytes count against that limit.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream
import org.apache.commons.io.input.BoundedInputStream

internal class BoundedInputStreamWrapper(realStream: InputStream, size: Long) : BoundedInputStream(realStream, size) {

    override fun skip(n: Long): Long {
        var remaining = n
        if (n <= 0) {
            return 0
        }
        // The buffer holds at most 2048 bytes, so skipping 5000 reads 2048, then 2048, then 904.
        val size = 2048L.coerceAtMost(remaining).toInt()
        val skipBuffer = ByteArray(size)
        var nr = 0
        while (remaining > 0) {
            nr = read(skipBuffer, 0, remaining.coerceAtMost(size.toLong()).toInt())
            if (nr < 0) {
                break
            }
            remaining -= nr.toLong()
        }
        return n - remaining
    }
}
