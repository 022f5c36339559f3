/*
 * Interface for a command's transaction version, which callers read and replace.
 */
package kd.bos.olapServer2.performanceStatistics

interface ICommandTransactionStatistics {
    val transactionVersion: Long
    fun updateTransactionVersion(newTransactionVersion: Long)
}
