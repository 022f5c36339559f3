/*
 * Runs the server as a console. main starts an OlapServer and passes standard input to
 * OlapServerShell, which trims each line, drops blank and '#' lines, and runs each remaining line
 * as one command under a fresh statistics context inside CancellableToken.withCancellable, then
 * prints the result. The shell's cube, sandbox, transaction and last statistics last across lines,
 * and a new OlapSession is built from them for each server call. So 'use', 'sandbox' and
 * 'beginTransaction' shape the commands after them. A failing command prints one error line and
 * the loop goes on.
 */
package kd.bos.olapServer2.server

import java.io.File
import java.time.LocalDateTime
import java.util.Locale

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.ICommandStatistics
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.tools.CubeTool
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.ReplicationTool
import kd.bos.olapServer2.transactions.ITransaction
import kd.bos.olapServer2.transactions.TransactionTypes
import kotlin.concurrent.thread

/**
 * The start: `<databasePath> [<rootPath>]`, then one command a line on standard input: a verb and its arguments.
 * `use <cube>` and `sandbox [<identity>]` set the session; a JSON argument is the rest of the line.
 */
fun main(args: Array<String>) {
    // With no arguments, the start stops with the usage text as an IllegalArgumentException.
    require(args.isNotEmpty()) { "usage: <databasePath> [<rootPath>]" }
    // A second argument becomes the context's root path; otherwise the empty context is used.
    val context = if (args.size > 1) ReplicationContext(0, args[1]) else ReplicationContext.emptyContext
    // use closes the server once the shell loop ends, whether through end of input or an
    // exception.
    OlapServer(args[0], startGC = true, replicationContext = context).use { server ->
        server.start()
        // the first total backup of a master without one
        thread(isDaemon = true) { CancellableToken.withCancellable { context.initLockTotalBackup() } }
        // Runs until standard input ends; lines are read lazily, one command at a time.
        OlapServerShell(server).run(System.`in`.bufferedReader().lineSequence())
    }
}

internal class OlapServerShell(private val server: OlapServer) {
    /**
     * Empty until a 'use' line sets it; commands run before that get the empty cube name.
     */
    private var cubeName = ""
    /**
     * null means no sandbox; 'sandbox' with no argument resets it to null.
     */
    private var sandBoxIdentity: String? = null
    /**
     * Set by beginTransaction and cleared by commit or rollback; every session made in between
     * carries it.
     */
    private var transaction: ITransaction? = null
    /**
     * Statistics of the last finished command. 'statistics' reads it before its own run replaces
     * it, and it is null before any command has run.
     */
    private var statistics: ICommandStatistics? = null
    /**
     * A getter, so each use builds a new session from the state at that moment.
     */
    private val session get() = OlapSession(cubeName, sandBoxIdentity, transaction)

    fun run(lines: Sequence<String>) {
        // Lines are trimmed before the '#' test, so indented comment lines are skipped too.
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            try {
                val commandStatistics = StandardCommandStatistics.createCommandStatistics()
                val result = OlapContext.withContext(listOf(Locale.getDefault(), commandStatistics)) {
                    try {
                        CancellableToken.withCancellable { execute(line) }
                    } finally {
                        // This is in finally, so a failed command's statistics are also ended and
                        // kept for the next 'statistics'.
                        StandardCommandStatistics.reportTimeState(StandardCommandStatistics.end)
                        statistics = commandStatistics
                    }
                }
                print(result)
            } catch (ex: Throwable) {
                // Catching Throwable keeps the loop going after any failure; a null message falls
                // back to the class name.
                System.err.println("error: ${ex.message ?: ex.javaClass.name}")
            }
        }
    }

    /**
     * null and Unit print nothing, and each item of a Sequence is one JSON line. An Iterable
     * prints strings as they are and other items as JSON; anything else is one JSON line.
     */
    private fun print(result: Any?) {
        when (result) {
            null, Unit -> {}
            is String -> println(result)
            is Sequence<*> -> result.forEach { println(JsonHelper.mapper.writeValueAsString(it)) }
            is Iterable<*> -> result.forEach { println(if (it is String) it else JsonHelper.mapper.writeValueAsString(it)) }
            else -> println(JsonHelper.mapper.writeValueAsString(result))
        }
    }

    /**
     * The reified type supplies the target class, so json<SelectCommandInfo>(rest) parses rest
     * into that type.
     */
    private inline fun <reified T> json(text: String): T = JsonHelper.mapper.readValue(text, T::class.java)

    private fun execute(line: String): Any? {
        // For 'write rows.txt {...}', verb is 'write', rest is 'rows.txt {...}' and args[0] is
        // 'rows.txt'. A line without a space gives an empty rest and args of one empty string.
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val args = rest.split(Regex("\\s+"))
        // File verbs take args[0] as the path and parse what follows it as JSON. 'commit' and
        // 'rollback' without an open transaction throw a NullPointerException. 'beginTransaction'
        // returns the new version, which is printed. transactionLogRedo uses args[2] only when
        // there are more than three arguments, and always takes the last one. An unknown verb
        // throws and is reported as an error line.
        return when (verb) {
            "use" -> { cubeName = rest; null }
            "sandbox" -> { sandBoxIdentity = rest.ifEmpty { null }; null }
            "statistics" -> statistics?.let { last ->
                CommandStatisticsItem.allCommandStatisticsTypes.filter { last.getState(it) >= 0 }
                    .associate { it.caption to last.getState(it) } + ("executeTime" to last.executeTime())
            }
            "updateMetadata" -> server.updateMetadata(json<MetadataCommandInfo>(rest), session)
            "write" -> File(args[0]).bufferedReader().use { server.write(json<SaveCommandInfo>(rest.substringAfter(args[0]).trim()), it, session) }
            "query" -> server.query(json<SelectCommandInfo>(rest), session)
            "computing" -> server.computing(json<ComputingCommandInfo>(rest), session)
            "executeFunction" -> server.executeFunction(json<FunctionCommandInfo>(rest), session)
            "beginTransaction" -> { transaction = server.beginTransaction(cubeName, TransactionTypes.valueOf(rest)); transaction!!.version }
            "commit" -> { transaction!!.commit(); transaction = null; null }
            "rollback" -> { transaction!!.rollback(); transaction = null; null }
            "backup" -> File(args[0]).outputStream().use { server.backup(json<BackupCommandInfo>(rest.substringAfter(args[0]).trim()), session, it) }
            "timeBackup" -> File(args[0]).outputStream().use { server.timeBackup(json<TimeBackupCommandInfo>(rest.substringAfter(args[0]).trim()), session, it) }
            // on a master the backup is read from a copy in the redo path's recovery files, where the replicas get it
            "recovery" -> File(args[0]).let { if (server.currentNode() is ReplicationMaster) it.copyTo(File(RecoveryFiles.getOrCreatePath(server.redoPath), "${it.name}_${System.currentTimeMillis()}.tmp")) else it }
                .let { file -> file.inputStream().use { server.recovery(json<RecoveryCommandInfo>(rest.substringAfter(args[0]).trim()), session, it, file.name) } }
            "backupOlap" -> server.backupOlap(BackupType.valueOf(rest))
            "getBackupRecords" -> server.getBackupRecords()
            "cleanReplicationBackup" -> server.cleanReplicationBackup(rest.toInt())
            "recoveryOlap" -> server.recoveryOlap(rest)
            "status" -> server.status
            "getReplicationDisplayInfo" -> server.getReplicationDisplayInfo()
            "slaveToMaster" -> server.slaveToMaster()
            "getRedoTraceInfo" -> server.getRedoTraceInfo(cubeName, json<Map<String, String>>(rest.substringAfter(args[0]).trim()), args[0], null, LocalDateTime.now().plusMinutes(1)).toList()
            "cubes" -> server.cubes
            "getCubeMetadata" -> server.getCubeMetadata(rest)
            "getMembers" -> server.getMembers(args[0], args[1])
            "getRowCount" -> server.getRowCount(rest)
            "getTransactionVersion" -> server.getTransactionVersion(rest)
            "getCubeProperties" -> server.getCubeProperties(rest)
            "getFunctionInfo" -> server.getFunctionInfo(rest)
            "functionDefines" -> server.functionDefines
            "healthReports" -> server.healthReports
            "checkExecuteByFreeSpace" -> server.checkExecuteByFreeSpace()
            "cleanRecoveryTmpFiles" -> server.cleanRecoveryTmpFiles()
            "executeBenchmarkTask" -> server.executeBenchmarkTask()
            "downgradeMetadata" -> CubeTool().downgradeMetadata(rest)
            "databaseDesensitization" -> CubeTool().databaseDesensitization(rest)
            "transactionLogRedo" -> CubeTool().transactionLogRedo(args[0], args[1], if (args.size > 3) args[2] else "", args.last())
            "totalTransactionLogRedo" -> CubeTool().totalTransactionLogRedo(args[0], args[1])
            "readLSNControl" -> ReplicationTool().readLSNControl(rest)
            "updateLSNControl" -> ReplicationTool().updateLSNControl(args[0], args[1].toLong(), args[2].toLong())
            "readOlapControl" -> ReplicationTool().readOlapControl(rest)
            "updateOlapControl" -> ReplicationTool().updateOlapControl(args[0], args[1].toLong(), args[2].toLong(), args[3].toLong())
            "parseRedo" -> ReplicationTool().parseRedo(args[0].toLong(), args[1].toLong(), args[2], args[3])
            "totalBackup" -> ReplicationTool().totalBackup(args[0], args[1])
            "totalRecovery" -> ReplicationTool().totalRecovery(args[0], args[1])
            else -> throw IllegalArgumentException("unknown command: $verb")
        }
    }
}
