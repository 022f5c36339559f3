package kd.bos.olapServer2.server

import java.io.Closeable
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.ReplicationConf
import kd.bos.olapServer2.replication.ReplicationContext

/**
 * The current replication node with the settings and context it was made from.
 */
class ReplicationNodeProxy(val conf: ReplicationConf, val value: IReplicationNode, val context: ReplicationContext) : Closeable {
    override fun close() {
        value.close()
    }
}
