/*
 * The common view of any redo record: its type, cube id, transaction id and whether it is
 * OLAP-level.
 */
package kd.bos.olapServer2.replication

interface IRedoRecord {
    val redoType: RedoType
    val cubeId: Int
    fun isOlapLevel(): Boolean
    val tid: Long
}
