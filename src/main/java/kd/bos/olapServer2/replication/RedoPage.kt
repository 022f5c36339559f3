package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

/**
 * One redo page of LSNUtil.pageSize bytes as it is shipped and stored (big-endian):
 * version(2) pageLSN(8) timestamp(8) dataLength(2) reserved(2), then dataLength bytes of whole
 * records. A record never spans two pages.
 */
class RedoPage(val bytes: ByteArray) {
    private val buffer: ByteBuffer get() = ByteBuffer.wrap(bytes)

    val version: Int get() = buffer.getShort(0).toInt()
    val pageLSN: Long get() = buffer.getLong(2)
    val timestamp: Long get() = buffer.getLong(10)
    val dataLength: Int get() = buffer.getShort(18).toInt()

    /**
     * The records, from offset 0 to dataLength.
     */
    val data: ByteBuffer get() = ByteBuffer.wrap(bytes, headerSize, dataLength).slice()

    companion object {
        const val headerSize = 22
        const val payloadSize = LSNUtil.pageSize.toInt() - headerSize
        const val currentVersion = 2

        fun create(pageLSN: Long, timestamp: Long, data: ByteArray, dataLength: Int): RedoPage {
            val bytes = ByteArray(LSNUtil.pageSize.toInt())
            ByteBuffer.wrap(bytes)
                .putShort(currentVersion.toShort())
                .putLong(pageLSN)
                .putLong(timestamp)
                .putShort(dataLength.toShort())
            System.arraycopy(data, 0, bytes, headerSize, dataLength)
            return RedoPage(bytes)
        }
    }
}
