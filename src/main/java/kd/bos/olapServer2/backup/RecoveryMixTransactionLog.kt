/*
 * Rebuilds a cube from an optional backup plus command logs. The backup is restored through
 * CubeRecovery, and the cube's transaction version is set to the backup's. Log records from the
 * next id on are replayed: each one is buffered in a BigStreamCache, executed according to its
 * command type, and written again to the rebuilt cube's own command log under the same id. Finally
 * the version is raised to the source log's end.
 */
package kd.bos.olapServer2.backup

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import kd.bos.olapServer2.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.LogMessage
import kd.bos.olapServer2.backup.sequenceLog.SeqLogDirectoryEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SaveCommandExecutor
import kd.bos.olapServer2.tools.JsonHelper
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking

/**
 * Rebuilds cubeName in olap: restores the backup if one is given, then runs the commands of the
 * command logs in transactionLogPath that come after it. A command record is the command's JSON on
 * its first line, followed by the rows of a save command.
 */
class RecoveryMixTransactionLog(
    private val olap: OlapWorkspace,
    private val cubeName: String,
    private val targetPath: String,
    private val backup: InputStream?,
    private val transactionLogPath: String
) {
    fun rebuildCube() {
        // Without a backup, replay starts at id 1. With a backup whose transaction version is 40,
        // it starts at 41.
        var startVersion = 1L
        if (backup != null) {
            val recovery = CubeRecovery(olap, cubeName, targetPath, DataInputStream(backup), olap.assignNextId())
            recovery.recovery()
            // This must follow recovery, which registers the cube so that getCubeWorkspace can
            // find it.
            olap.getCubeWorkspace(cubeName).transactionManager.updateVersion(recovery.transactionId)
            startVersion = recovery.transactionId + 1
        }
        val directory = SeqLogDirectoryEntry(SeqLogger.createStrategy(CommandLogRecord::class.java, "commands"), File(transactionLogPath))
        val reader = SeqLogger.createReader(CommandLogRecord::class.java)
        runBlocking {
            directory.read(startVersion, reader).collect { record ->
                BigStreamCache().use { copy ->
                    record.command.copyTo(copy)
                    /**
                     * The payload is read from memory when it fit in the pooled buffer and from
                     * the temporary file otherwise. It is copied first because the same bytes are
                     * both executed and logged.
                     */
                    execute(copy.tryGetInMemoryByteBuffer()?.let { ByteArrayInputStream(it.array(), 0, it.limit()) } ?: copy.tryGetTempFile()!!.inputStream())
                    // The rebuilt cube's command log holds what it was rebuilt from.
                    val message = LogMessage().apply { setCommand(record.id, copy, arrayOf(null, record.time)) }
                    olap.getCubeWorkspace(cubeName).transactionManager.logCommand(record.id, message.logData)
                }
            }
        }
        // The version goes on to the source log's last id, which an ended transaction with no command left moves too.
        val transactionManager = olap.getCubeWorkspace(cubeName).transactionManager
        transactionManager.updateVersion(maxOf(transactionManager.lastCommittedTransactionId, directory.end))
    }

    private fun execute(command: InputStream) {
        // The first line is the command JSON. The reader is then handed on, so a save command
        // reads its rows from the lines that follow. Other command types are ignored.
        command.bufferedReader().use { lines ->
            when (val info = JsonHelper.mapper.readValue(lines.readLine(), CommandInfo::class.java)) {
                is MetadataCommandInfo ->
                    if (info.metadataType == MetadataTypes.Cube && info.action == CommandTypes.create) {
                        // A replayed cube creation takes the rebuilt cube's name and a freshly
                        // assigned id.
                        info.name = cubeName
                        CubeCreateMetadataCommand(info, olap, olap.assignNextId()).execute()
                    } else {
                        MetadataCommandExecutor(info, olap, cubeName).run()
                    }
                is SaveCommandInfo -> SaveCommandExecutor(olap.getCubeWorkspace(cubeName), info, lines).write()
                is ComputingCommandInfo -> ComputingCommandExecutor(info, olap, olap.getCubeWorkspace(cubeName)).run()
                else -> {}
            }
        }
    }
}
