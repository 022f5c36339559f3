/*
 * The slave-side replication node, which offers total and incremental backup on top of start and
 * close.
 */
package kd.bos.olapServer2.replication

interface IReplicationSlave : IReplicationNode {
    fun totalBackup()
    fun incrementBackup()
}
