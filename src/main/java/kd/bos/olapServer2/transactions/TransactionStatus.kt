/*
 * Maps a transaction's state to a one-byte code and back; byteToTranStatus accepts only codes 1 to
 * 4 and throws a not-supported exception for any other byte.
 */
package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.tools.Res

enum class TransactionStatus(val code: Byte) {
    Active(1),
    Committed(2),
    Aborted(3),
    Idle(4);

    companion object{
        fun byteToTranStatus(value: Byte): TransactionStatus {
            return if (value == 1.toByte()) Active
            else if (value == 2.toByte()) Committed
            else if (value == 3.toByte()) Aborted
            else if (value == 4.toByte()) Idle
            else throw Res.getNotSupportedException(Res.TranStatusException_1, value)
        }
    }
}
