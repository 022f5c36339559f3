package kd.bos.olapServer2.replication

/**
 * The node of a server without replication: writes take no redo and no status is switched, so no
 * status access strategy applies.
 */
class ReplicationNone(context: ReplicationContext) : IReplicationNode {
    override fun start() {
    }

    override fun getDisplayInfo(): HashMap<String, Any> = HashMap()

    override fun close() {
    }
}
