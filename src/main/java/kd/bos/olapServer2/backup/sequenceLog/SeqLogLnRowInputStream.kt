/*
 * Splits one byte source into consecutive line streams. Each stream from createLineInputStream
 * yields bytes until '\n', '\r' or the end of the source. A flag shared across streams lets the
 * next stream drop the '\n' of a "\r\n" pair. Streams must be used one after another, because each
 * continues wherever the previous one left the source.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

internal class SeqLogLnRowInputStream(private val source: InputStream) {
    /**
     * Set when a line ends on '\r'. The first read of the next line stream reads it and clears it.
     */
    private var _prevWasSlashR: Boolean = false

    fun createLineInputStream(): InputStream {
        return LineEndingInputStream()
    }

    private inner class LineEndingInputStream : InputStream() {
        private var _eof: Boolean = false
        private var _firstByte = true

        override fun read(): Int {
            if (_eof) {
                return -1
            }
            // Only the first read of each line checks for the '\n' left over from a "\r\n" pair.
            val data = if (_firstByte) readFirstByte() else source.read()
            return when (data) {
                -1, '\n'.toInt() -> {
                    _eof = true
                    -1
                }
                '\r'.toInt() -> {
                    _prevWasSlashR = true
                    _eof = true
                    -1
                }
                else -> data
            }
        }

        // Skips the '\n' of a "\r\n" pair whose '\r' ended the previous line
        private fun readFirstByte(): Int {
            _firstByte = false
            val data = source.read()
            val afterSlashR = _prevWasSlashR
            _prevWasSlashR = false
            return if (data == '\n'.toInt() && afterSlashR)
                source.read()
            else
                data
        }
    }
}
