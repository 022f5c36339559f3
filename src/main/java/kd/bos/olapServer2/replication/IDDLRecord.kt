/*
 * A redo record for DDL that replays on the workspace, can consolidate with another record, and
 * yields its command text.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.storages.OlapWorkspace

interface IDDLRecord : IRedoRecord {
    fun replayDDL(olapWorkspace: OlapWorkspace)
    fun isEofDDL(): Boolean
    fun consolidate(record: IRedoRecord): IDDLRecord
    fun getDDLCommand(): String
}
