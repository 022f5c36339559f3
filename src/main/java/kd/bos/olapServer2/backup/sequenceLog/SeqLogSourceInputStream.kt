/*
 * Forwards every read and skip to the wrapped stream and records when the source has ended. The
 * end is flagged when a read returns a negative count or a skip moves fewer bytes than requested.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

internal class SeqLogSourceInputStream(private val source: InputStream) : InputStream() {

    private var _isSourceEof: Boolean = false

    override fun read(): Int {
        val r = source.read()
        if(r < 0){
            _isSourceEof = true
        }
        return r
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val r = source.read(b,off,len)
        if(r < 0){
            _isSourceEof = true
        }
        return r

    }

    override fun skip(n: Long): Long {
        val r = source.skip(n)
        if(r< n){
            _isSourceEof = true
        }
        return r
    }

    val isSourceEof:Boolean get()= _isSourceEof
}
