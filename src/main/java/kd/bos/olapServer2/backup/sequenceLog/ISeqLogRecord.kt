/*
 * The minimal view of a record that the filters use: an optional time and an id.
 */
package kd.bos.olapServer2.backup.sequenceLog

interface ISeqLogRecord {

    val time: Long?

    val id: Long
}
