package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import kd.bos.olapServer2.common.NotSupportedException

/**
 * The records of one page read back. Page version 0 holds the first DML and cube-recover layouts,
 * version 1 the first DML layout with the named cube-recover record, version 2 the current ones.
 */
class ReadedRedoPage(val page: RedoPage) : Iterator<IRedoRecord> {
    private val data: ByteBuffer = page.data

    val version: Int get() = page.version
    val pageLSN: Long get() = page.pageLSN
    val timestamp: Long get() = page.timestamp

    override fun hasNext(): Boolean = data.remaining() >= RedoRecordHead.size

    override fun next(): IRedoRecord {
        if (!hasNext()) throw NoSuchElementException()
        val head = RedoRecordHead.read(data)
        val bytes = ByteArray(head.length)
        data.get(bytes)
        val body = ByteBuffer.wrap(bytes)
        return when (head.type) {
            RedoType.INSERT, RedoType.UPDATE, RedoType.Compensation ->
                if (version >= 2) DMLRecordV2(head, body) else DMLRecord(head, body)
            RedoType.METADATA -> DDLRecord(head, bytes)
            RedoType.CubeRecover -> if (version == 0) CubeRecoverRecordV0(head, body) else CubeRecoverRecord(head, body)
            RedoType.TranStatus -> TranStatusRecord(head, bytes[0])
        }
    }

    companion object {
        fun checkVersion(version: Int) {
            if (version !in 0..RedoPage.currentVersion) {
                throw NotSupportedException("not supported redo page version: $version")
            }
        }
    }
}
