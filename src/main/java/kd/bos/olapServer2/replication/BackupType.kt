/*
 * Kinds of backup: a plain full backup, a full backup with a checkpoint for later increments, and
 * an incremental backup.
 */
package kd.bos.olapServer2.replication

enum class BackupType {
    /**
     * 一般备份
     */
    Total,

    /**
     * 带checkpoint的备份，用于增量备份
     */
    LockTotal,

    /**
     * 增量备份
     */
    Increment
}
