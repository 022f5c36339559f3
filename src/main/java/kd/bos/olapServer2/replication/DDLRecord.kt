/*
 * Turns one METADATA record body back into a metadata command. A reader joins pieces with
 * consolidate until isEofDDL holds, getDDLCommand decodes the joined bytes without the trailing
 * NUL, and replayDDL parses that JSON and runs it against the workspace. The head fields pass
 * through unchanged.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper

/**
 * A METADATA record: the UTF-8 JSON of a metadata command. A long command is split into pieces of
 * the same tid; only the last piece ends with NUL.
 */
class DDLRecord(val head: RedoRecordHead, private val body: ByteArray) : IDDLRecord {
    override val redoType: RedoType get() = head.type
    override val cubeId: Int get() = head.cubeId
    override val tid: Long get() = head.tid

    /**
     * Cube id 0 marks a record that applies to the whole workspace rather than one cube.
     */
    override fun isOlapLevel(): Boolean = head.cubeId == 0

    /**
     * An empty body never counts as the last piece.
     */
    override fun isEofDDL(): Boolean = body.isNotEmpty() && body[body.size - 1] == 0.toByte()

    override fun consolidate(record: IRedoRecord): IDDLRecord {
        // Throws IllegalArgumentException when the piece is not a DDLRecord of the same tid and
        // cube.
        require(record is DDLRecord && record.tid == tid && record.cubeId == cubeId)
        // Appends the argument after this body, so it is called on the earlier piece; e.g. bodies
        // of 8000 and 120 bytes give a head length of 8120.
        return DDLRecord(RedoRecordHead(head.type, body.size + record.body.size, cubeId, tid), body + record.body)
    }

    override fun getDDLCommand(): String {
        // Drops the terminating NUL; an unfinished piece is decoded whole.
        val length = if (isEofDDL()) body.size - 1 else body.size
        return String(body, 0, length, Charsets.UTF_8)
    }

    override fun replayDDL(olapWorkspace: OlapWorkspace) {
        val command = JsonHelper.mapper.readValue(getDDLCommand(), CommandInfo::class.java) as MetadataCommandInfo
        if (command.metadataType == MetadataTypes.Cube && command.action == CommandTypes.create) {
            // A created cube takes the record's cube id, and its transaction version then starts
            // at 1.
            CubeCreateMetadataCommand(command, olapWorkspace, cubeId).execute()
            olapWorkspace.getCubeWorkspace(command.name).transactionManager.updateVersion(1)
        } else {
            // Other commands resolve the cube by the record's id, falling back to the name inside
            // the command when no cube has that id.
            val cubeName = olapWorkspace.metadata.cubes.tryGetCubeNameById(cubeId) ?: command.name
            MetadataCommandExecutor(command, olapWorkspace, cubeName).run()
        }
    }

    override fun toString(): String {
        return "cubeID: $cubeId, tid: $tid, metadata: ${getDDLCommand()}\n"
    }
}
