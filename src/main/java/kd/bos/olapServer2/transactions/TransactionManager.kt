package kd.bos.olapServer2.transactions

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.DefaultSeqLogNameStrategy
import kd.bos.olapServer2.backup.sequenceLog.LogMessage
import kd.bos.olapServer2.backup.sequenceLog.SeqLogFileEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqLogV1FileEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqLogV2FileEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.ReplicationNone
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * Hands out transaction ids: write and metadata transactions take the next id, read-only ones take
 * none.
 */
class TransactionManager(lastTransactionId: Long = 0, private val cubeWorkspace: CubeWorkspace) {


    private val _lastTransactionId = AtomicLong(lastTransactionId)

    private val cubeTransactionContext = CubeTransactionContext()

    /**
     * The command log records of each transaction that has not ended, in the order its commands ran.
     */
    private val pendingCommands = ConcurrentHashMap<Long, MutableList<Any>>()

    /**
     * Overwrites the counter, so the next id issued is newVersion + 1, and records it in the command log, so that
     * a restart goes on from it.
     */
    fun updateVersion(newVersion:Long){
        _lastTransactionId.set(newVersion)
        recordVersion(newVersion)
    }

    /**
     * A command that ran under an open transaction's version waits for its end; under any other version it is
     * written to the command log at once.
     */
    fun logCommand(version: Long, logData: Any) {
        pendingCommands[version]?.add(logData) ?: cubeWorkspace.commandLog.write(version, logData)
    }

    /**
     * Writes an ended transaction's commands to the command log under its version, unless they were undone; where
     * none stays, an empty record keeps its id from being handed out again.
     */
    fun endTransaction(version: Long, keepCommands: Boolean) {
        val commands = pendingCommands.remove(version)?.takeIf { keepCommands }.orEmpty()
        if (commands.isEmpty()) recordVersion(version) else commands.forEach { cubeWorkspace.commandLog.write(version, it) }
    }

    private fun recordVersion(version: Long) {
        if (version > 0) cubeWorkspace.commandLog.write(version, LogMessage().apply { setCommand(version, null) }.logData)
    }

    fun beginTransaction(type: TransactionTypes, node:IReplicationNode? = null): ITransaction{
        return when(type){
            TransactionTypes.ReadOnlyTransaction->ReadOnlyTransaction(cubeWorkspace)
            TransactionTypes.WriteTransaction->{
                // Only a master or an unreplicated node may write; any other node, including null,
                // throws.
                if (node is ReplicationMaster) {
                    WriteTransaction(
                        _lastTransactionId.incrementAndGet(),
                        cubeWorkspace,
                        cubeTransactionContext,
                        node
                    )
                }else if (node is ReplicationNone){
                    FakeWriteTransaction(_lastTransactionId.incrementAndGet(),cubeWorkspace)
                }else throw RuntimeException("节点 $node 不支持写事务")
            }
            TransactionTypes.MetadataTransaction->MetadataTransaction(_lastTransactionId.incrementAndGet(),cubeWorkspace)
            else -> throw java.lang.RuntimeException("NoneTransaction Exception")
        }.also { if (type != TransactionTypes.ReadOnlyTransaction) pendingCommands[it.version] = ArrayList() }
    }

    val lastCommittedTransactionId: Long
        get() = _lastTransactionId.get()

    companion object {

        const val LOG_PREFIX = "commands"

        // Restores the last used id from command sequence-log file names in rootPath; with no
        // matching file it stays 0.
        fun createTransactionManager(rootPath: String, cubeWorkspace: CubeWorkspace, ): TransactionManager {
            var lastVersion = 0L


            val dataDir = fileSafeConstructor(rootPath)

            val files = dataDir.listFiles()
            if (files != null) {

                val log = files.filter {

                    // Both commands*.log (V1 entries) and commands*.log2 (V2 entries) are
                    // considered.
                    it.name.startsWith(LOG_PREFIX) && (it.name.endsWith(".log") || it.name.endsWith(".log2"))
                }

                var seqLog: SeqLogFileEntry

                for (fi in log) {

                    val log_v = DefaultSeqLogNameStrategy.getStartAndEnd(fi.name, LOG_PREFIX.length)

                    // A start above the end marks a file whose last id is read from its contents;
                    // the loop stops there and that result replaces any maximum gathered so far.
                    if (log_v.first > log_v.second) {
                        seqLog = if (fi.name.endsWith(".log")) {
                            SeqLogV1FileEntry(
                                SeqLogger.createStrategy(
                                    CommandLogRecord::class.java,
                                    LOG_PREFIX
                                ), fi
                            )
                        } else SeqLogV2FileEntry(
                            SeqLogger.createStrategy(
                                CommandLogRecord::class.java,
                                LOG_PREFIX
                            ), fi
                        )


                        lastVersion = seqLog.getLastId(log_v.first - 1L)

                        break
                    }

                    // Otherwise the highest end wins, e.g. ranges 1-100 and 101-250 give 250.
                    lastVersion = Math.max(lastVersion, log_v.second)

                }

            }

            return TransactionManager(lastVersion, cubeWorkspace)
        }
    }
}
