/*
 * Contract for the read-only, metadata and write-style transactions: identity, state, start time
 * and the two ways to end.
 */
package kd.bos.olapServer2.transactions

interface ITransaction {
    val type: TransactionTypes
    val cubeName: String
    val version: Long

    val state: TransactionStatus
    val startTime: Long

    fun commit()
    fun rollback()
}
