/*
 * The master-side replication node: it force-merges a buffer, syncs slaves to a point, and runs
 * total or incremental backups.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

interface IReplicationMaster : IReplicationNode {
    fun forceMerge(buffer: ByteBuffer): Long
    fun syncSlaves(syncPoint: Long)
    fun totalBackup()
    fun incrementBackup()
}
