/*
 * The replication role of a server, which StatusAccessStrategy maps to allowed actions.
 */
package kd.bos.olapServer2.replication

enum class ReplicationStatus {
    Unavailable,
    Master,
    Slave,
    Backup
}
