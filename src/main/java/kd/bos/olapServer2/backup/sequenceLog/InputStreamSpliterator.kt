/*
 * Splits one input stream into a lazy sequence of record streams, each ending at a line end or
 * after a set byte count. The mode and length fields are read each time a record is created, so a
 * change method called between two next() calls affects only the records created after it. All
 * records read from one shared wrapped source, so each record must be finished or abandoned before
 * the next is requested.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

class InputStreamSpliterator {
    private enum class LineMode {
        Ln,
        Size
    }

    object NullInputStream : InputStream() {
        override fun read(): Int {
            return -1
        }

        override fun available(): Int {
            return 0
        }
    }

    private var lineMode = LineMode.Ln
    private var lineDataLength = -1L

    fun changeToLnMode() {
        this.lineMode = LineMode.Ln
        this.lineDataLength = -1
    }

    /**
     * Negative sizes are rejected; zero is allowed.
     */
    fun changeToSizeMode(size: Long) {
        if (size < 0) throw IllegalArgumentException("size = $size")
        this.lineMode = LineMode.Size
        this.lineDataLength = size
    }

    fun split(source: InputStream): Iterator<InputStream> {
        val checkedSource = SeqLogSourceInputStream(source)
        val lnRowSource = SeqLogLnRowInputStream(checkedSource)
        return iterator {
            var recordStream: InputStream = NullInputStream
            // The first record is always yielded, even for an empty source, because end-of-source
            // is checked only after a record has been consumed.
            var first = true
            while (true) {
                if (!first) {
                    // Consume whatever the caller left unread of the previous record
                    recordStream.skip(Long.MAX_VALUE)
                    if (checkedSource.isSourceEof) {
                        break
                    }
                }
                first = false
                recordStream = when (this@InputStreamSpliterator.lineMode) {
                    LineMode.Ln -> lnRowSource.createLineInputStream()
                    LineMode.Size -> {
                        // The length is copied here, so a later changeToSizeMode call does not
                        // resize this record.
                        val r = BoundedInputStreamWrapper(checkedSource, this@InputStreamSpliterator.lineDataLength)
                        r.isPropagateClose = false
                        r
                    }
                }
                yield(recordStream)
            }
        }
    }
}
