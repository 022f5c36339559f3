/*
 * Holds the OLAP workspace's replication role (master, slave or none) and the replication status
 * that gates access to it. The constructor builds the starting node from replication.xml through
 * init. It then points the node's context back at this workspace, registers the master plugin and
 * opens the backup record store. Status changes go through switchStatus or compareAndSetStatus,
 * which swap the single status access strategy. Role changes run on a background thread kept in
 * _switchThread, which close() joins before closing the current node and marking the status
 * Unavailable.
 */
package kd.bos.olapServer2.server

import java.io.Closeable
import java.io.OutputStream
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicReference
import kd.bos.olapServer2.backup.BackupCommandExecutor
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.replication.BackupRecordWorkspace
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.OlapLogger
import kd.bos.olapServer2.replication.OlapReplicationMasterPlugin
import kd.bos.olapServer2.replication.ReplicationConf
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.ReplicationNone
import kd.bos.olapServer2.replication.ReplicationSlave
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.security.IAccessStrategy
import kd.bos.olapServer2.security.OlapActions
import kd.bos.olapServer2.security.StatusAccessStrategy
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kotlin.concurrent.thread

// 负责处理主从服务器切换的 Workspace
class ReplicationWorkspace private constructor(
	private val _currentNode: AtomicReference<ReplicationNodeProxy?>,
	internal val olapWorkspace: OlapWorkspace
) : Closeable {
	/**
	 * Assigned in the init block from the backupPath of the starting node's conf.
	 */
	val backupRecordWorkspace: BackupRecordWorkspace
	private val _status = AtomicReference(ReplicationStatus.Unavailable)
	/**
	 * The strategy last added by updateAccessStrategies, kept so it can be removed before its
	 * replacement is added; null until the first status change.
	 */
	private var _statusStrategy: IAccessStrategy? = null
	/**
	 * Holds the most recent role-switch thread so close() can wait for it; a later switch
	 * overwrites the earlier entry.
	 */
	private val _switchThread = AtomicReference<Thread?>()

	/**
	 * The logger is given the same _status reference, so it sees later status changes rather than
	 * a copy.
	 */
	internal val logger: OlapLogger =OlapLogger(olapWorkspace, _status)

	companion object {
		// An empty context, an empty confPath or a missing replication.xml all give a
		// ReplicationNone with a default ReplicationConf. With both master and slave enabled,
		// checkValid runs and then an exception is thrown. With neither enabled, the read conf is
		// kept but no checkValid or md5fixed call is made.
		private fun init(olapWorkspace: OlapWorkspace, context: ReplicationContext): ReplicationNodeProxy {
			val confFile = Paths.get(context.confPath, "replication.xml").toFile()

			if (context !== ReplicationContext.emptyContext && context.confPath.isNotEmpty() && confFile.exists()) {
				val conf = ReplicationConf.read(confFile, context.isAutoMasterNode, context.rootPath)

				if (conf._master.masterReplication && conf._slave.slaveReplication) {
					conf.checkValid()
					throw Res.getRuntimeException(Res.replicationManagerException_2)
				} else if (conf._master.masterReplication) {
					conf.checkValid()
					context.md5fixed()
					return ReplicationNodeProxy(conf, ReplicationMaster(olapWorkspace.rootPath, conf, context), context)
				} else if (conf._slave.slaveReplication) {
					conf.checkValid()
					context.md5fixed()
					return ReplicationNodeProxy(conf, ReplicationSlave(olapWorkspace, conf, context), context)
				} else {
					return ReplicationNodeProxy(conf, ReplicationNone(context), context)
				}
			} else {
				return ReplicationNodeProxy(ReplicationConf(), ReplicationNone(context), context)
			}
		}

		// Uses the default empty context, so init always yields a ReplicationNone, which is
		// started before returning.
		fun createNoneWorkspace(tmpDatabase: String): ReplicationWorkspace {
			val result = ReplicationWorkspace(OlapWorkspace(OlapMetadata.ReadFrom(tmpDatabase), tmpDatabase))
			result.currentNode.value.start()
			return result
		}
	}


	constructor(
		olapWorkspace: OlapWorkspace,
		context: ReplicationContext = ReplicationContext.emptyContext
	) : this(AtomicReference<ReplicationNodeProxy?>(init(olapWorkspace, context)), olapWorkspace)

	/**
	 * Runs after the primary constructor has stored _currentNode, so currentNode is readable here;
	 * the switch threads later reach this workspace through context.workspace.
	 */
	init {
		currentNode.context.workspace = this
		this.olapWorkspace.plugins.getOrCreate(OlapReplicationMasterPlugin.olapReplicationPluginKey) { plugins->
			OlapReplicationMasterPlugin(plugins, currentNode.context)
		}

		this.backupRecordWorkspace =BackupRecordWorkspace.create(currentNode.conf._node.backupPath)
	}

	val currentNode: ReplicationNodeProxy
		get() = _currentNode.get()!!

	val status: ReplicationStatus
		get()=_status.get()

	fun isMaster(): Boolean {
		return currentNode.value is ReplicationMaster
	}

	fun switchStatus(value: ReplicationStatus) {
		_status.set(value)
		updateAccessStrategies(value)
	}

	/**
	 * Keeps the old conf and context; only the node is replaced.
	 */
	fun ReplicationNodeProxy.switch(newNode: IReplicationNode): ReplicationNodeProxy {
		return ReplicationNodeProxy(this.conf, newNode, this.context)
	}

	fun canSwitch(): Boolean {
		return olapWorkspace.isFree()
	}

	/**
	 * Removing the old strategy before adding the new one keeps exactly one status strategy in the
	 * list.
	 */
	private fun updateAccessStrategies(value: ReplicationStatus) {
		val oldStrategy = _statusStrategy
		if (oldStrategy != null) {
			olapWorkspace.accessStrategies.remove(oldStrategy)
		}
		val newStrategy = StatusAccessStrategy(value)
		this._statusStrategy = newStrategy
		olapWorkspace.accessStrategies.add(newStrategy)
	}

	/**
	 * Access strategies change only when the swap succeeds, so of two callers expecting the same
	 * status only one updates them.
	 */
	fun compareAndSetStatus(expect: ReplicationStatus, update: ReplicationStatus): Boolean {
		var ret = _status.compareAndSet(expect, update)

		if (ret) {
			updateAccessStrategies(update)
		}

		return ret
	}


	internal fun verify(
		cubeWorkspace: CubeWorkspace?,
		action: OlapActions
	) {
		// Workspace-level strategies are checked first; cube-level checks are skipped when no cube
		// workspace is given.
		olapWorkspace.accessStrategies.verify(action)
		cubeWorkspace?.accessStrategies?.verify(action)
	}


	/**
	 * True when any local interface address, compared as a host string, equals the configured vip;
	 * it logs only while the status is Slave.
	 */
	fun isVip(): Boolean {
		val vip = currentNode.conf._node.vip
		val interfaces = NetworkInterface.getNetworkInterfaces()
		while (interfaces.hasMoreElements()) {
			val item = interfaces.nextElement()
			for (address in item.interfaceAddresses) {
				if (address.address.hostAddress == vip) {
					if (status == ReplicationStatus.Slave) {
						OlapLogger.info{ "VIP: ${address.address.hostAddress}, 状态：$status" }
					}
					return true
				}
			}
		}
		return false
	}

	fun timeBackup(
		backupCommandInfo: BackupCommandInfo,
		session: OlapSession,
		outputStream: OutputStream
	) {
		val cubeName = session.cubeName
		val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
		// Verification and the backup both run inside the read section, and the lock is handed to
		// the executor.
		olapWorkspace.enterRead(cubeName) { _, lock ->
			verify(cubeWorkspace, OlapActions.ActionCubeBackup)
			val executor = BackupCommandExecutor(
				backupCommandInfo,
				cubeWorkspace,
				outputStream,
				lock,
				olapWorkspace.rootPath
			)
			executor.run()
		}
	}

	fun slaveToMaster() {
		val slave = currentNode.value
		// Only a slave can be promoted; any other node type is rejected with the current status in
		// the message.
		if (slave !is ReplicationSlave) {
			throw NotSupportedException("not support slaveToMaster,currentNode server is $status")
		}

		// 只有空闲状态下，才允许进行切换操作
		if (olapWorkspace.isFree()) {
			// Registered before it starts so that close() can join this thread instead of closing a
			// node that is being replaced.
			thread(start = false, name = "SlaveToMasterThread") {
				// The old slave is closed before the new master exists; if start fails,
				// _currentNode still holds that closed slave and the status becomes Unavailable.
				slave.close()
				val newMaster = ReplicationMaster(olapWorkspace.rootPath, currentNode.conf, currentNode.context)

				try {
					newMaster.start()
					// The node reference changes only after start succeeds.
					_currentNode.set(currentNode.switch(newMaster))
					OlapLogger.info { "Status switch Slave->Master success" }
				} catch (e: Throwable) {
					val workspace = currentNode.context.workspace
					workspace.logger.error(e) {"从自动切换为主，失败"}
					newMaster.close()
					workspace.switchStatus(ReplicationStatus.Unavailable)
					workspace.logger.warn { "Status switch Slave->Master failed" }
				}
			}.apply { _switchThread.set(this); start() }
		}

	}

	fun masterToSlave() {
		// When the workspace is not free, this method returns without switching and without an
		// error.
		val master = _currentNode.get()!!.value
		if (master !is ReplicationMaster) {
			throw NotSupportedException("not support masterToSlave,currentNode server is $status")
		}

		// 只有空闲状态下，才允许进行切换操作
		if (olapWorkspace.isFree()) {
			thread(start = false, name = "MaterToSlaveThread") {
				master.close()
				val newSlave = ReplicationSlave(olapWorkspace, currentNode.conf, currentNode.context)

				// 最多尝试10次连接新主
				for (i in 1..10) {
					try {
						newSlave.start()
						_currentNode.set(currentNode.switch(newSlave))
						OlapLogger.info { "Status switch Master->Slave success" }
						// Leaves the thread body at once, so no further attempts run after a
						// success.
						return@thread
					} catch (e: Exception) {
						Thread.sleep(1000)
						val workspace = currentNode.context.workspace
						workspace.logger.warn { "第${i}次尝试连接新MASTER，失败" }
						if (i == 10) {
							workspace.logger.warn { "主自动切换为从，失败" }
							newSlave.close()
							workspace.switchStatus(ReplicationStatus.Unavailable)
							workspace.logger.warn { "Status switch Master->Slave failed" }
						}
					}
				}
			}.apply { _switchThread.set(this); start() }
		}
	}


	/**
	 * 状态可能正在切换过程中，此时_currentNode是过渡状态，所以用_switchThread作为临时登记，关闭时先等待切换线程结束。
	 */
	override fun close() {
		// Waiting first means the node closed below is the one the switch thread finished with,
		// not one being replaced.
		_switchThread.get()?.join()
		_currentNode.get()?.close()
		// Runs even when the node was already cleared, so repeated close() calls still leave the
		// status Unavailable.
		switchStatus(ReplicationStatus.Unavailable)
		_switchThread.set(null)
		_currentNode.set(null)
	}
}
