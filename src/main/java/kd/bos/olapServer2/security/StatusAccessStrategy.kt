/*
 * Builds the allowed set once from the status, and verify throws OlapRuntimeException for any
 * action outside it.
 */
package kd.bos.olapServer2.security

import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.replication.ReplicationStatus

/**
 * 按复制状态限制操作：主节点不限制，从节点只读（可备份），备份中的从节点只读，不可用时全部拒绝。
 */
class StatusAccessStrategy(private val status: ReplicationStatus) : IAccessStrategy {
    private val _allowed: Set<OlapActions> = when (status) {
        ReplicationStatus.Master -> OlapActions.values().toSet()
        // Slave and Backup differ only in ActionTotalBackup, which Slave allows and Backup
        // rejects.
        ReplicationStatus.Slave -> setOf(OlapActions.ActionQuery, OlapActions.ActionCubeBackup, OlapActions.ActionTotalBackup)
        ReplicationStatus.Backup -> setOf(OlapActions.ActionQuery, OlapActions.ActionCubeBackup)
        else -> emptySet()
    }

    override fun verify(action: OlapActions) {
        if (action !in _allowed) throw OlapRuntimeException("$action is not allowed, server status is $status")
    }
}
