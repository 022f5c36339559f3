/*
 * Runs the master side of redo replication and recovery. The constructor reads the control file's
 * recovery and checkpoint LSNs into a shared MasterLSNContext. It also wires a RedoBuffer whose
 * page callback sends each finished page to slaves and, if enabled, writes it to disk. start()
 * must run before any page is flushed: it finds the current page from the pages on disk, opens the
 * redo file, replays redo, and rolls transactions forward and back. Only then does it switch the
 * workspace to Master and start the sender. syncSlaves blocks on the acknowledged LSN, and close()
 * saves the LSNs back to the control file.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.tools.getCurrentTime
import kd.bos.olapServer2.transactions.MasterTransactionContext
import kd.bos.olapServer2.transactions.OlapRollbackExecutor
import kd.bos.olapServer2.transactions.TidReplayer

class ReplicationMaster(val rootPath: String,
                        val conf: ReplicationConf,
                        private val context: ReplicationContext) : IReplicationMaster {
    private val logger by lazy { context.workspace.logger }
    internal val transactionContext = MasterTransactionContext(this)

    /**
     * Read once at construction, so the LSN context starts from the recovery end and checkpoint
     * that the last close() saved.
     */
    private val controlConfig: ControlConfig = OlapControlFile.readControlConfig(rootPath).controlConfig

    /**
     * master下文LSNContext
     */
    private val masterLSNContext = MasterLSNContext(controlConfig.recoveryEndLSN, controlConfig.checkPointLSN)
    val currentLSNContext: MasterLSNContext get() = masterLSNContext

    /**
     * Null when the bind port is outside 1..65535, in which case this master replicates to no
     * slaves.
     */
    private val redoSender: RedoSender?
    private val ackTimeStat: TimeStatQueue?

    /**
     * 事务日志缓冲区
     */
    private val redoBuffer: RedoBuffer

    /**
     * Set only by start(), and only when disk writes are on; the buffer callback dereferences it
     * with !!, so start() must come first.
     */
    private var file: WritedRedoFile? = null

    val status: ReplicationStatus get() = context.workspace.status

    init {
        // The same queue is handed to the sender and read back by getDisplayInfo; without
        // enableStat there is no RTT curve.
        ackTimeStat = if (conf._node.enableStat) TimeStatQueue(masterLSNContext.currentPage) else null
        // A port of 0 or 70000, for example, fails the range check and leaves the sender null.
        redoSender = if (conf._master.bindPort > 0 && conf._master.bindPort <= 0xFFFF) RedoSender(conf, masterLSNContext, context, ackTimeStat) else null
        redoBuffer = RedoBuffer(this.masterLSNContext) {
            // With no sender, the acknowledged LSN is set to Long.MAX_VALUE, so any syncSlaves
            // wait ends at once.
            if (redoSender == null) {
                masterLSNContext.lastACKLSN = Long.MAX_VALUE
            } else {
                redoSender.sync(it)
            }
            if (conf._master.enableWriteDisk) {
                file!!.writePage(it)
                // Advances one page per written page; getDisplayInfo reports the page before it as
                // the last one written.
                masterLSNContext.nextWritePage = LSNUtil.nextPageLSN(masterLSNContext.nextWritePage)
            }
        }
    }

    override fun forceMerge(buffer: ByteBuffer): LSN = redoBuffer.forceMerge(buffer)

    override fun syncSlaves(syncPoint: LSN) {
        // Pushes buffered pages up to syncPoint through the page callback before polling for
        // acknowledgements.
        redoBuffer.forceSync(syncPoint)

        var count = 0
        val maxCount = 1000
        // This wait never gives up. After every 1000 polls of 10 ms (about 10 s) it reports a
        // warning and keeps polling.
        while (masterLSNContext.lastACKLSN < syncPoint) {
            Thread.sleep(10)
            count++
            if (count > maxCount) {
                count = 0
                if (logger.isWarnEnabled) {
                    val message = "slave ACK返回超时,masterLSNContext.lastACKLSN=${masterLSNContext.lastACKLSN},"+" syncPoint= $syncPoint"
                    // The report id joins the logger status name with the current time, so
                    // repeated warnings get distinct ids.
                    val reportId = "${logger.status.get()!!.name}-ReplicationWarn-${getCurrentTime()}"
                    val report = HealthReport(reportId, null, "${logger.status.get()!!.name}-ReplicationWarn: $message", HealthReportLevel.Warning, PrivilegeType.None.code)
                    logger.olapWorkspace.healthReports.commit(report)
                    OlapLogger.logger.warn("slave ACK返回超时,masterLSNContext.lastACKLSN=${masterLSNContext.lastACKLSN},"+" syncPoint= $syncPoint")
                }
            }
        }
    }

    override fun start() {
        try {
            // Valid pages past the control file's end, left by a process that was not closed, are
            // kept: the page after the last of them is the current page.
            ReadedRedoFile(conf._node.redoPath, SlaveLSNContext(masterLSNContext.currentPage, Long.MAX_VALUE - 1, -1L)).use { pages ->
                pages.forEach { masterLSNContext.currentPage = LSNUtil.nextPageLSN(it.pageLSN) }
            }
            // If the scan leaves current page P, nothing past P is written yet, and flushLSN
            // becomes the page before P. Both backup methods that use nextPageLSN(flushLSN)
            // therefore start from P.
            masterLSNContext.nextWritePage = masterLSNContext.currentPage
            masterLSNContext.flushLSN = LSNUtil.prePageLSN(masterLSNContext.currentPage)
            this.file = if (conf._master.enableWriteDisk) WritedRedoFile(conf._node.redoPath, masterLSNContext, conf._node.redoKeepSegments) else null
            //redo日志回放
            if (controlConfig.checkPointLSN == -1L) {
                //初始状态，无检查点
                println("controlConfig.checkPointLSN -1")
            }
            // Replay returns the checkpoint LSN reached; -1 means there is still no checkpoint,
            // which skips the transaction pass below.
            this.masterLSNContext.checkPoint = OlapRecovery.replayRedo(context.workspace, controlConfig, conf._node.redoPath)
            //事务的前滚与回滚
            if (this.masterLSNContext.checkPoint != -1L && conf._master.enableWriteDisk) {
                // Transactions are replayed only between the checkpoint and the current page, and
                // this needs the redo written to disk.
                val tidReplayLSN = SlaveLSNContext(masterLSNContext.checkPoint, this.masterLSNContext.currentPage, -1L)
                TidReplayer(this.context.workspace.olapWorkspace, tidReplayLSN, conf._node.redoPath).replay()
                // Roll-forward runs before rollback, so the rollback executor sees every
                // transaction state replayed from redo.
                OlapRollbackExecutor(this.context.workspace.olapWorkspace, this).execute()
            }
            //切换角色成功
            context.workspace.switchStatus(ReplicationStatus.Master)
        } catch (e: Exception) {
            if (logger.isErrorEnabled) {
                val message = "ReplicationMaster start failed."
                val reportId = "${logger.status.get()!!.name}-ReplicationError-${getCurrentTime()}"
                val report = HealthReport(reportId, null, "${logger.status.get()!!.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code)
                logger.olapWorkspace.healthReports.commit(report)
                OlapLogger.logger.error(message, e)
            }
            // On any failure the node becomes Unavailable. close() still saves the control file,
            // and the exception is rethrown to the caller.
            context.workspace.switchStatus(ReplicationStatus.Unavailable)
            this.close()
            throw e
        }
        // Reached only when start succeeded, so slaves receive pages only after recovery has
        // finished.
        this.redoSender?.start()//延迟,待recovery恢复后再开启复制
    }

    /**
     * Acts only when no total backup record exists. With cubes present it runs a locked total
     * backup and logs the time taken; with none it records an empty total backup with zero counts.
     * Any Throwable is reported and not rethrown.
     */
    internal fun initLockTotalBackup() {
        try {
            val backupRecordWorkspace = context.workspace.backupRecordWorkspace
            val lastTotalBackup = backupRecordWorkspace.getLastTotalBackupWithZero()
            if (lastTotalBackup == null) {
                if (context.workspace.olapWorkspace.metadata.cubes.count > 0) {
                    val tipMsg = "server is executing initLockTotalBackup,please waiting..."
                    println(tipMsg)
                    if (OlapLogger.isInfoEnabled) OlapLogger.logger.info(tipMsg)
                    val start = System.currentTimeMillis()
                    OlapBackupCommandExecutor.lockTotalBackup(this.context.workspace, ReplicationStatus.Master, true)
                    val spendTime = System.currentTimeMillis() - start
                    val successMsg = "server initLockTotalBackup success,spend ${spendTime} ms"
                    println(successMsg)
                    if (OlapLogger.isInfoEnabled) OlapLogger.logger.info(successMsg)
                } else {
                    val totalDir = backupRecordWorkspace.getBackupDir(BackupType.Total)
                    backupRecordWorkspace.writeBackupRecord(totalDir.name, 0, 0, 0)
                    if (OlapLogger.isInfoEnabled) OlapLogger.logger.info("initLockTotalBackup write zeroTotal:${totalDir.name}.")
                }
            }
        } catch (t: Throwable) {
            if (logger.isErrorEnabled) {
                val message = "initLockTotalBackup error:" + (t.message ?: "")
                val reportId = "${logger.status.get()!!.name}-ReplicationError-${getCurrentTime()}"
                val report = HealthReport(reportId, null, "${logger.status.get()!!.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code)
                logger.olapWorkspace.healthReports.commit(report)
                OlapLogger.logger.error(message, t)
            }
        }
    }

    fun initTotalBackup() {
        val backup = OlapBackup(this.context.workspace.backupRecordWorkspace)
        // Uses the current edit page as the backup's position.
        backup.initTotalBackup(context.workspace.olapWorkspace, this.masterLSNContext.currentPage)
    }

    override fun totalBackup() {
        val backup = OlapBackup(this.context.workspace.backupRecordWorkspace)
        backup.totalBackup(context.workspace.olapWorkspace, this.masterLSNContext.currentPage)
    }

    fun hotTotalBackup() {
        val backup = OlapHotBackup(this.context.workspace.backupRecordWorkspace)
        // Starts from the page after the last flushed one and passes the checkpoint, so the redo
        // on disk from there can be included.
        backup.totalBackup(rootPath, LSNUtil.nextPageLSN(this.masterLSNContext.flushLSN), masterLSNContext.checkPoint, conf._node.redoPath)
    }

    override fun incrementBackup() {
        val backup = OlapBackup(this.context.workspace.backupRecordWorkspace)
        // Uses the same start page and checkpoint as hotTotalBackup, reading from the redo path.
        backup.incrementBackup(LSNUtil.nextPageLSN(this.masterLSNContext.flushLSN), this.masterLSNContext.checkPoint, conf._node.redoPath)
    }

    override fun close() {
        this.redoBuffer.close()
        this.redoSender?.close()
        this.file?.close()
        // Saved last, after the buffer, sender and file are closed: the current page as start and
        // end, and the checkpoint, so the next start rolls forward and back what is still open.
        OlapControlFile(ControlConfig(this.masterLSNContext.currentPage, this.masterLSNContext.currentPage, this.masterLSNContext.checkPoint), ControlHead()).save(rootPath)
    }

    override fun getDisplayInfo(): HashMap<String, Any> {
        val editPage = masterLSNContext.currentPage
        // Derived from nextWritePage, so it stays behind currentPage until the callback writes
        // pages.
        val writedLsn = LSNUtil.prePageLSN(masterLSNContext.nextWritePage)
        val ackedLsn = masterLSNContext.lastACKLSN
        val timeStat = ackTimeStat?.timeStat
        val data = HashMap<String, Any>()
        data["editPage"] = Pair("当前编辑页LSN", editPage)
        data["writedLsn"] = Pair("已写盘页LSN", writedLsn)
        data["ackedLsn"] = Pair("Slave已确认接收LSN", ackedLsn)
        val list = redoSender?.getReadySlaves()
        // An empty list stands in when there is no sender.
        data["slaveNum"] = Pair("已接入Slave结点", list ?: arrayListOf())
        data["timeStat"] = Pair("RTT传输延迟跟踪曲线", timeStat)
        return data
    }
}
