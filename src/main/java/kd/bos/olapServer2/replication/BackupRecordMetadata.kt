/*
 * An array holding the records taken from a builder's build.
 */
package kd.bos.olapServer2.replication

class BackupRecordMetadata(val backRecords: Array<BackupRecord>) {

}
