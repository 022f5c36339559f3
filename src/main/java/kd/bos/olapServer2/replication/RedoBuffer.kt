package kd.bos.olapServer2.replication

import java.io.Closeable
import java.nio.ByteBuffer

/**
 * Assembles merged records into the page being edited (ctx.currentPage). A page is handed to onPage
 * when the next merge does not fit, or when a sync point reaches it; then the next page starts.
 */
class RedoBuffer(private val ctx: MasterLSNContext, private val onPage: (RedoPage) -> Unit) : Closeable {
    private val data = ByteArray(RedoPage.payloadSize)
    private var dataLength = 0

    /**
     * Appends the buffer's records and returns the LSN of the page holding them.
     */
    @Synchronized
    fun forceMerge(buffer: ByteBuffer): Long {
        val length = buffer.remaining()
        require(length <= RedoPage.payloadSize)
        if (dataLength + length > RedoPage.payloadSize) {
            flushPage()
        }
        buffer.duplicate().get(data, dataLength, length)
        dataLength += length
        return ctx.currentPage
    }

    /**
     * Hands out the page being edited if it holds records and its LSN is not above syncPoint.
     */
    @Synchronized
    fun forceSync(syncPoint: Long) {
        if (dataLength > 0 && ctx.currentPage <= syncPoint) {
            flushPage()
        }
    }

    private fun flushPage() {
        val pageLSN = ctx.currentPage
        onPage(RedoPage.create(pageLSN, System.currentTimeMillis(), data, dataLength))
        dataLength = 0
        ctx.flushLSN = pageLSN
        ctx.currentPage = LSNUtil.nextPageLSN(pageLSN)
    }

    override fun close() {
        forceSync(Long.MAX_VALUE)
    }
}
