package kd.bos.olapServer2.replication

/**
 * Log sequence number: a byte position in the redo stream.
 */
typealias LSN = Long
