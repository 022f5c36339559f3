/*
 * OlapServer is the entry point through which requests reach one database: an OlapWorkspace that
 * holds storage, metadata and access rules, and a ReplicationWorkspace built on top of it.
 * Per-cube commands carry an OlapSession; executeCommand uses its sandbox identity to pick either
 * the live cube or a sandbox, checks access, then runs the matching executor. Writes,
 * computations, metadata changes and recoveries that run under a positive transaction version are
 * then added to the cube's command log through log. A write's rows are copied into that log record
 * as the executor reads them. Backup, recovery, promotion and redo tracing go to the replication
 * workspace or its current node.
 */
package kd.bos.olapServer2.server

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.time.LocalDateTime
import java.util.Date

import kd.bos.olapServer2.backup.BackupCommandExecutor
import kd.bos.olapServer2.backup.RecoveryCommandExecutor
import kd.bos.olapServer2.backup.RedoTraceIterableWrapper
import kd.bos.olapServer2.backup.TransactionTraceQueryExecutor
import kd.bos.olapServer2.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer2.backup.sequenceLog.LogMessage
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import kd.bos.olapServer2.function.FunctionCommandExecutor
import kd.bos.olapServer2.function.FunctionDefine
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.MetadataUpdatedEventArgs
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.metadata.sandboxs.MetadataSandboxCommandExecutor
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.monitorReports.OlapHealthReportContainer
import kd.bos.olapServer2.performanceStatistics.BenchmarkTaskBuilder
import kd.bos.olapServer2.query.SelectCommandExecutor
import kd.bos.olapServer2.replication.BackupRecordWorkspace
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.OlapBackupCommandExecutor
import kd.bos.olapServer2.replication.OlapLogger
import kd.bos.olapServer2.replication.OlapRecoveryCommandExecutor
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.ReplicationNone
import kd.bos.olapServer2.replication.TimeCubeBackupCommandExecutor
import kd.bos.olapServer2.security.OlapActions
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SaveCommandExecutor
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.getCurrentTime
import kd.bos.olapServer2.transactions.ITransaction
import kd.bos.olapServer2.transactions.TransactionTypes
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * Opens the database at databasePath from the metadata stored there. When startGC is true it
 * starts GC with gcTimePeriod, and it sets up replication from replicationContext.
 */
class OlapServer(private val databasePath: String,
                 startGC: Boolean = false,
                 gcTimePeriod: Long = -1L,
                 replicationContext: ReplicationContext
) : Closeable {

    /**
     * Used when no replication is wanted: passes ReplicationContext.emptyContext.
     */
    constructor(rootPath: String, startGC: Boolean = false, gcTimePeriod: Long = -1L)
            : this(rootPath, startGC, gcTimePeriod, ReplicationContext.emptyContext)

    /**
     * Read again from the current node's context on every access, so it follows a node change such
     * as slaveToMaster.
     */
    val proxyToken: String get() {
        return replicationWorkspace.currentNode.context.proxyToken
    }

    val isNoneNode: Boolean get(){
        return currentNode() is ReplicationNone
    }

    fun currentNode() : IReplicationNode =
            replicationWorkspace.currentNode.value

    /**
     * Starts whichever replication node is current.
     */
    fun start() = replicationWorkspace.currentNode.value.start()

    /**
     * Any failure is rethrown. Before that, when isReport is set and error logging is enabled, an
     * Error health report with id "<status>-ReplicationError-<time>" is committed and the error is
     * logged.
     */
    fun backupOlap(backupType: BackupType, isReport: Boolean = false) {
        try {
            OlapBackupCommandExecutor(replicationWorkspace, backupType).run()
        } catch (ex: Throwable) {
            if (isReport && replicationWorkspace.logger.isErrorEnabled) {
                val errorMessage = "backupOlap error:${ex.message ?: ""}"
                val reportId = "${replicationWorkspace.logger.status.get().name}-ReplicationError-${getCurrentTime()}"
                val healthReport = HealthReport(reportId, null, "${replicationWorkspace.logger.status.get().name}-ReplicationError: $errorMessage", HealthReportLevel.Error, PrivilegeType.None.code)
                replicationWorkspace.logger.olapWorkspace.healthReports.commit(healthReport)
                OlapLogger.logger.error(errorMessage, ex)
            }
            throw ex
        }
    }

    fun recoveryOlap(backupFileDirPath: String) {
        OlapRecoveryCommandExecutor(replicationWorkspace, backupFileDirPath).run()
    }

    /**
     * Reads the backup records from the backupPath set in the current node's configuration.
     */
    fun getBackupRecords(): List<String> {
        val backupCfg = replicationWorkspace.currentNode.conf._node.backupPath

        // With no backup path configured, the result is an empty list and no record workspace is
        // created.
        if (backupCfg.isEmpty()) return listOf()

        val backupRecordWorkspace = BackupRecordWorkspace.create(backupCfg)
        return backupRecordWorkspace.getBackupRecords()
    }

    fun getReplicationDisplayInfo(): HashMap<String, Any> {
        return replicationWorkspace.currentNode.value.getDisplayInfo()
    }

    fun slaveToMaster() {
        replicationWorkspace.slaveToMaster()
    }

    /**
     * Checks the action against the workspace-wide rules first, then against the cube's own rules.
     * A null cube skips the second check.
     */
    private fun verify(cubeWorkspace: CubeWorkspace?, action: OlapActions) {
        olapWorkspace.accessStrategies.verify(action)
        cubeWorkspace?.accessStrategies?.verify(action)
    }

    /**
     * Kotlin runs property initializers in declaration order, so this must come before
     * replicationWorkspace, which is built from it.
     */
    internal val olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(databasePath), databasePath).apply { if (startGC) this.startGC(gcTimePeriod) }
    internal val replicationWorkspace = ReplicationWorkspace(olapWorkspace, replicationContext)

    /**
     * The transaction comes from the named cube's transaction manager, which is also given the
     * current replication node.
     */
    fun beginTransaction(cubeName: String, type: TransactionTypes): ITransaction {
        val cubeWorkSpace = olapWorkspace.getCubeWorkspace(cubeName)
        val nodeKind = replicationWorkspace.currentNode.value
        return cubeWorkSpace.transactionManager.beginTransaction(type, nodeKind)
    }

    /**
     * Sandbox sessions fail the require with IllegalArgumentException. The backup runs under the
     * read entry of enterRead, and its lock is handed to the executor.
     */
    fun backup(backupCommandInfo: BackupCommandInfo, session: OlapSession, outputStream: OutputStream) {
        require(session.sandBoxIdentity == null)
        val cubeName = session.cubeName
        olapWorkspace.enterRead(cubeName){ cubeWorkspace, lock ->
            verify(cubeWorkspace, OlapActions.ActionCubeBackup)
            BackupCommandExecutor(backupCommandInfo, cubeWorkspace, outputStream, lock, databasePath).run()
        }
    }

    /**
     * Runs through the replication workspace for the session's cube.
     */
    fun timeBackup(backupCommandInfo: TimeBackupCommandInfo, session: OlapSession, outputStream: OutputStream){
        val cubeName = session.cubeName
        TimeCubeBackupCommandExecutor(replicationWorkspace, cubeName, backupCommandInfo, outputStream).run()
    }

    /**
     * The cube is named by the command, not the session. Only the workspace-wide check applies,
     * because the cube need not exist yet. Once recovery finishes, the cube is looked up and
     * logged at its last committed transaction id.
     */
    fun recovery(command: RecoveryCommandInfo, session: OlapSession, webInputStream: InputStream, fileName: String? = null) {
        require(session.sandBoxIdentity == null)
        val cubeName = command.cubeName
        verify(null, OlapActions.ActionCubeRecovery)
        RecoveryCommandExecutor(olapWorkspace, command, cubeName, databasePath, webInputStream, olapWorkspace.assignNextId(), fileName).run()
        val cube = olapWorkspace.getCubeWorkspace(cubeName)
        log(cube, cube.transactionManager.lastCommittedTransactionId, command)
    }

    /**
     * The executor writes the whole result into an in-memory buffer, which is turned into a String
     * with the platform default charset.
     */
    fun query(selectCommand: SelectCommandInfo, session: OlapSession): String {
        return executeCommand(session, OlapActions.ActionQuery) { cubeWorkspace ->
            val executor = SelectCommandExecutor(selectCommand, olapWorkspace, cubeWorkspace)
            val outputSteam = ByteArrayOutputStream()
            outputSteam.use {
                executor.buildResult(outputSteam)
                outputSteam.toString()
            }
        }
    }

    /**
     * Streams the result straight to outStream with no buffering here.
     */
    fun queryStream(selectCommand: SelectCommandInfo, session: OlapSession, outStream: OutputStream) {
        executeCommand(session, OlapActions.ActionQuery) { cubeWorkspace -> SelectCommandExecutor(selectCommand, olapWorkspace, cubeWorkspace).buildResult(outStream) }
    }

    /**
     * Passes each result row to consumer as an array of values.
     */
    fun query(selectCommand: SelectCommandInfo, session: OlapSession, consumer: (Array<Any?>) -> Unit) {
        executeCommand(session, OlapActions.ActionQuery) { cubeWorkspace -> SelectCommandExecutor(selectCommand, olapWorkspace, cubeWorkspace).buildResult(consumer) }
    }

    /**
     * With a null or empty session cube name, the executor gets no cube workspace. Otherwise a
     * sandbox session gets its sandbox workspace and any other session gets the live cube.
     */
    fun executeFunction(functionCommandInfo: FunctionCommandInfo, session: OlapSession): ImmutablePropertyBag {
        val cubeName = session.cubeName
        var cubeWorkspace: CubeWorkspace? = null
        if (!cubeName.isNullOrEmpty()) {
            cubeWorkspace =
                if (session.sandBoxIdentity == null) olapWorkspace.getCubeWorkspace(cubeName)
                else olapWorkspace.getSandboxWorkspace(cubeName, session.sandBoxIdentity)
        }
        val executor = FunctionCommandExecutor(functionCommandInfo, olapWorkspace, cubeWorkspace)
        return executor.execute()
    }

    /**
     * log runs only after SaveCommandExecutor returns, so a write that throws leaves no log
     * record.
     */
    fun write(saveInfo: SaveCommandInfo, reader: BufferedReader, session: OlapSession) {
        executeCommand(session, OlapActions.ActionWrite) { cubeWorkspace ->
            val rows = rowsLog(session, saveInfo)
            // copy is null when the write is not logged, and then the reader is used unwrapped.
            val copy = rows?.writer()
            val input = if (copy == null) reader else object : Reader() {
                // Each chunk the executor reads is also written to the log. End of stream (-1) and
                // zero-length reads copy nothing, so the log receives exactly the characters
                // consumed.
                override fun read(cbuf: CharArray, off: Int, len: Int) = reader.read(cbuf, off, len).also { if (it > 0) copy.write(cbuf, off, it) }
                override fun close() = reader.close()
            }.buffered()
            SaveCommandExecutor(cubeWorkspace, saveInfo, input, session.transaction as? WriteTransaction).write()
            // Flushes the writer so every copied character is in the cache before log reads it.
            copy?.flush()
            log(cubeWorkspace, logVersion(session), saveInfo, rows)
        }
    }
    /**
     * Rows are copied lazily as the executor pulls them. For rows r0 and r1 the log gets "[" +
     * json(r0), then "," + json(r1), then "]" once the write returns, giving "[r0,r1]" after the
     * command's JSON line.
     */
    fun write(saveInfo: SaveCommandInfo, dataValuesList: Iterator<Array<Any?>>, session: OlapSession) {
        executeCommand(session, OlapActions.ActionWrite) { cubeWorkspace ->
            val rows = rowsLog(session, saveInfo)
            val input = if (rows == null) dataValuesList else dataValuesList.asSequence().withIndex().map { (i, row) ->
                rows.write(((if (i == 0) "[" else ",") + JsonHelper.mapper.writeValueAsString(row)).toByteArray())
                row
            }.iterator()
            SaveCommandExecutor(cubeWorkspace, saveInfo, input, session.transaction as? WriteTransaction).write()
            rows?.write("]".toByteArray())
            log(cubeWorkspace, logVersion(session), saveInfo, rows)
        }
    }

    /**
     * The transaction version a session's command runs under; -1 without one or in a sandbox.
     */
    private fun logVersion(session: OlapSession) = if (session.sandBoxIdentity == null) session.transaction?.version ?: -1L else -1L

    /**
     * The command log record of a write that runs under a transaction version: its JSON line, to which the rows are
     * added as they pass; null without a version.
     */
    private fun rowsLog(session: OlapSession, saveInfo: SaveCommandInfo): BigStreamCache? =
        if (logVersion(session) <= 0) null else BigStreamCache().apply { write((JsonHelper.mapper.writeValueAsString(saveInfo) + "\n").toByteArray()) }

    /**
     * Hands a command that ran under a transaction version to its cube's command log, in the form that
     * RecoveryMixTransactionLog replays: the command's JSON on the first line, then a write's rows.
     */
    private fun log(cube: CubeWorkspace, version: Long, command: CommandInfo, rows: BigStreamCache? = null) {
        // A version of zero or less (for example -1 from logVersion for a sandbox or a session
        // without a transaction) means nothing is logged.
        if (version <= 0) return
        val message = LogMessage()
        // The second field is the current time in milliseconds. The first is left null.
        val fields = arrayOf<Long?>(null, System.currentTimeMillis())
        // use closes the row cache once setCommand has consumed it.
        if (rows == null) message.setCommand(version, command, fields) else rows.use { message.setCommand(version, it, fields) }
        cube.transactionManager.logCommand(version, message.logData)
    }

    /**
     * Logged after the computation returns, under the session's version, like writes.
     */
    fun computing(computingCommand: ComputingCommandInfo, session: OlapSession) {
        executeCommand(session, OlapActions.ActionCompute) { cubeWorkspace ->
            ComputingCommandExecutor(computingCommand, olapWorkspace, cubeWorkspace, session.transaction as? WriteTransaction).run()
            log(cubeWorkspace, logVersion(session), computingCommand)
        }
    }
    /**
     * Sessions without a sandbox run inside olapWorkspace.execute and get both access checks.
     * Sandbox sessions get only the workspace-wide check before the action runs on the sandbox
     * workspace. The action's result is returned unchanged.
     */
    private fun <R> executeCommand(session: OlapSession, actionCode: OlapActions, action: (cubeWorkspace: CubeWorkspace) -> R): R {
        return if (session.sandBoxIdentity == null) {
            olapWorkspace.execute(session.cubeName) { cubeWorkspace ->
                verify(cubeWorkspace, actionCode)
                return@execute action(cubeWorkspace)
            }
        } else {
            olapWorkspace.enterSandbox(session.cubeName, session.sandBoxIdentity) { sandboxWorkspace ->
                olapWorkspace.accessStrategies.verify(actionCode)
                return@enterSandbox action(sandboxWorkspace)
            }
        }
    }

    /**
     * Sandbox sessions skip the access check and the command log and go straight to the sandbox
     * executor.
     */
    fun updateMetadata(metadataCommand: MetadataCommandInfo, session: OlapSession) {
        val cubeName = session.cubeName
        if (session.sandBoxIdentity == null) {
            // tryGet yields null for a cube that does not exist yet, such as one being created, so
            // only the workspace-wide check applies then.
            verify(olapWorkspace.tryGet(cubeName), OlapActions.ActionMetadataUpdate)
            val version = session.transaction?.version ?: -1L
            if (metadataCommand.metadataType === MetadataTypes.Cube
                    && metadataCommand.action === CommandTypes.create) {
                // A mismatch throws before any state changes.
                if (cubeName != metadataCommand.name) {
                    throw java.lang.IllegalArgumentException("cubeName in initialcatalog is different from cubeName in commandInfo")
                }
            }
            if (metadataCommand.metadataType === MetadataTypes.Cube
                    && metadataCommand.action === CommandTypes.create) {
                // Creating a cube assigns it a new id. Its transaction version is then set to 1,
                // and the create is logged at version 1 whatever the session's transaction is.
                CubeCreateMetadataCommand(metadataCommand, olapWorkspace, olapWorkspace.assignNextId()).execute()
                val cube = olapWorkspace.getCubeWorkspace(cubeName)
                cube.metadataUpdated.invoke(cube.plugins.context, MetadataUpdatedEventArgs(version, metadataCommand))
                cube.transactionManager.updateVersion(1)
                log(cube, 1, metadataCommand)
                return
            }
            olapWorkspace.execute(cubeName) { toSaveCube ->
                val cube = olapWorkspace.getCubeWorkspace(cubeName)
                // Other metadata commands run inside execute for the cube and raise
                // metadataUpdated with the session's version, or -1 without a transaction.
                MetadataCommandExecutor(metadataCommand, olapWorkspace, cubeName).run()
                cube.metadataUpdated.invoke(cube.plugins.context, MetadataUpdatedEventArgs(version, metadataCommand))
            }
            // The cube is looked up again after the command. If it is no longer present, nothing
            // is logged.
            olapWorkspace.tryGet(cubeName)?.let { log(it, version, metadataCommand) }
        } else {
            MetadataSandboxCommandExecutor(metadataCommand, olapWorkspace, cubeName, session.sandBoxIdentity).run()
        }
    }

    val status get() = replicationWorkspace.status

    /**
     * Created after olapWorkspace in declaration order, so the workspace already exists.
     */
    val healthReports = OlapHealthReportContainer(olapWorkspace)
    val plugins get() = olapWorkspace.plugins

    /**
     * The replication workspace, which was built over the olap workspace, is closed before it.
     */
    override fun close() {
        replicationWorkspace.close()
        olapWorkspace.close()
    }


    /**
     * Names of all cubes in the current metadata, in metadata order.
     */
    val cubes: List<String> get() = olapWorkspace.metadata.cubes.map { it.name }

    fun getCubeMetadata(cubeName: String): String {
        // An unknown cube gives an empty string instead of an error.
        val cubeWorkspace: CubeWorkspace = olapWorkspace.tryGet(cubeName) ?: return ""
        return cubeWorkspace.metadata.toJsonV1()
    }

    fun getMembers(cubeName: String, dimName: String): Sequence<Map<String, String>> {
        // An unknown cube gives an empty sequence. Each member becomes a one-entry map under
        // "name".
        val cubeWorkspace = olapWorkspace.tryGet(cubeName) ?: return sequenceOf()
        val members = cubeWorkspace.metadata.dimensions[dimName].members
        return members.asSequence().map { member -> mapOf("name" to member.name) }
    }

    /**
     * Unlike the lookups above, this uses getCubeWorkspace instead of tryGet.
     */
    fun getRowCount(cubeName: String): Long = olapWorkspace.getCubeWorkspace(cubeName).rowCount

    fun getTransactionVersion(cubeName: String): Long = olapWorkspace.getTransactionVersion(cubeName)

    fun getCubeProperties(cubeName: String): Map<String, String> {
        // "name" is set first, so a cube property also called "name" overwrites it.
        val properties: MutableMap<String, String> = HashMap()
        properties["name"] = cubeName
        val entry = olapWorkspace.metadata.cubes.tryGet(cubeName)
        if (entry != null) {
            for ((property, value) in entry.properties) {
                properties[property] = value
            }
        }
        return properties
    }

    fun getFunctionInfo(name: String): FunctionInfo = olapWorkspace.functions.getFunctionInfo(name)

    val functionDefines: Iterable<FunctionDefine> get() = olapWorkspace.functions.functionDefines
    fun checkExecuteByFreeSpace(){
        this.olapWorkspace.checkExecuteByFreeSpace()
    }

    /**
     * clean recovery tmp file
     * */
    fun cleanRecoveryTmpFiles(){
        try {
            // redoPath throws for a None node. That exception is caught below like any other
            // failure.
            val files = File(RecoveryFiles.getOrCreatePath(redoPath)).listFiles { _, name -> name.endsWith(".tmp") }
            val now = System.currentTimeMillis()
            if (!files.isNullOrEmpty()) for (file in files) {
                val fileName = file.nameWithoutExtension
                // The timestamp is whatever follows the last underscore of the name without its
                // extension. For example "x_1000.tmp" gives 1000, and a name whose tail is not
                // numeric throws NumberFormatException.
                val time = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.length).toLong()
                // 7*24*60*60*1000 = 604,800,000 ms, which is seven days and fits in Int. If a
                // delete fails, require throws and the remaining files are not checked.
                if (now - time > 7 * 24 * 60 * 60 * 1000) require(file.delete())
            }
        }catch (err : Throwable){
            // Failures are only printed to stderr and never reach the caller.
            System.err.println("clean recovery tmp file failed:${err.message ?: ""}")
        }
    }

    /**
     * clean replication backup files
     * */
    fun cleanReplicationBackup(cleanDay: Int) {
        // A cleanDay of zero or less does nothing. Otherwise the records are cleaned relative to
        // the current time in milliseconds.
        if(cleanDay > 0){
            try {
                val cleanBackups = replicationWorkspace.backupRecordWorkspace.cleanBackupRecords(Date().time, cleanDay)
                if(OlapLogger.isInfoEnabled) OlapLogger.logger.info("cleanReplicationBackup success:[${cleanBackups.joinToString(",")}]")
            }catch (ex: Throwable){
                // Unlike backupOlap, the error is not rethrown. A health report is committed only
                // when error logging is enabled.
                if (replicationWorkspace.logger.isErrorEnabled) {
                    val errorMessage = "cleanReplicationBackup error:${ex.message ?: ""}"
                    val reportId = "${replicationWorkspace.logger.status.get().name}-ReplicationError-${getCurrentTime()}"
                    val healthReport = HealthReport(reportId, null, "${replicationWorkspace.logger.status.get().name}-ReplicationError: $errorMessage", HealthReportLevel.Error, PrivilegeType.None.code)
                    replicationWorkspace.logger.olapWorkspace.healthReports.commit(healthReport)
                    OlapLogger.logger.error(errorMessage, ex)
                }
            }
        }
    }

    /**
     * execute benchmark task for performance
     * */
    fun executeBenchmarkTask(){
        // use closes the builder once run returns or throws.
        BenchmarkTaskBuilder(databasePath, false).use { it.run() }
    }

    /**
     * 当前执行的redo日志中如果有改cell值的部分，返回更新redo前cell对应的值和redo信息
     */
    fun getRedoTraceInfo(cubeName: String, cellKey: Map<String, String>, measureName: String, token: Long?, deadlineTime: LocalDateTime): RedoTraceIterableWrapper {
        // The cube is resolved before the node check, so an unknown cube fails first. Only a
        // ReplicationMaster node runs the trace.
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        val node = currentNode()
        return if(node is ReplicationMaster)
            TransactionTraceQueryExecutor(node, cubeWorkspace, cellKey, measureName, token, deadlineTime).run()
        else
            throw Res.getNotSupportedException("only master node can get redoInfo")
    }

    val redoPath: String
        get() {
            // Throws NotSupportedException for a None node. Otherwise it returns the redo path
            // from the node's configuration.
            val currentNode = replicationWorkspace.currentNode
            if(currentNode.value is ReplicationNone)
                throw NotSupportedException("None node can't get redoPath")
            return  replicationWorkspace.currentNode.conf._node.redoPath
        }
}
