package kd.bos.olapServer2.dataSources

/**
 * A backup of the session's cube, streamed back to the caller.
 */
class BackupCommandInfo : CommandInfo()
