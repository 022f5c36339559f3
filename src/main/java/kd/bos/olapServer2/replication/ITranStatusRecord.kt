/*
 * A redo record that exposes a transaction status alongside the common redo type, cube and tid.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.transactions.TransactionStatus

interface ITranStatusRecord : IRedoRecord {
    val tranStatus: TransactionStatus
}
