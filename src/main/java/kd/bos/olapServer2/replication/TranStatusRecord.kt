/*
 * Exposes a transaction status record: type, cube and tid come from its head, and the status comes
 * from its one payload byte.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.transactions.TransactionStatus

/**
 * A TranStatus record: one byte of TransactionStatus.code.
 */
class TranStatusRecord(val head: RedoRecordHead, private val code: Byte) : ITranStatusRecord {
    override val redoType: RedoType get() = head.type
    override val cubeId: Int get() = head.cubeId
    override val tid: Long get() = head.tid

    override fun isOlapLevel(): Boolean = false

    /**
     * The status is decoded again on each read.
     */
    override val tranStatus: TransactionStatus
        get() = TransactionStatus.byteToTranStatus(code)

    override fun toString(): String {
        return "cubeID: $cubeId, tid: $tid, tranStatus: $tranStatus\n"
    }
}
