/*
 * Opens a cube workspace from a path: it reads the metadata database, builds the Cube from it and
 * picks a proxy. Writers, query sessions, row counts, transactions, gc and tid clearing are all
 * forwarded to that proxy. The proxy is partitioned or basic according to enabledPartition, unless
 * a proxy is passed to the constructor. onMetadataUpdated rebuilds the Cube and replaces a
 * built-in proxy when the partition switch flips; otherwise the current proxy returns the one to
 * use next. close takes the metadata write lock and releases the proxy, the command log, the
 * metadata database and the plugins, in that order.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.security.MessageDigest

import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MetadataUpdatedEventArgs
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.security.AccessStrategyCollection
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.storages.plugins.PluginCollection
import kd.bos.olapServer2.storages.sandboxs.SandboxCubeWorkspaceProxy
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

import kotlin.io.use

class CubeWorkspace : Closeable {

    private val path: String

    val cubeId: Int
    val metadataLock: ICubeMetadataLock
    private val _metadataBase: IMetadataDatabase

    /**
     * Volatile because onMetadataUpdated replaces it while other threads read metadata.
     */
    @Volatile
    private var _metadata: Cube

    private val pluginContext: CubeWorkspacePluginContext

    /*
     * 插件 (CubeWorkspacePlugin)
     */
    val plugins: PluginCollection<CubeWorkspacePlugin, CubeWorkspacePluginContext>

    /*
     * 权限
     */
    val accessStrategies: AccessStrategyCollection

    /*
     * 健康报告
     */
    val healthReports: HealthReportContainer
    /**
     * Not final because onMetadataUpdated swaps it for a rebuilt or returned proxy.
     */
    private var _cubeWorkspaceProxy: ICubeWorkspaceProxy

    /**
     * Runs at the start of the constructor body, before path, metadata, proxy and event lists are
     * assigned, and the plugin context gets this workspace at that point.
     */
    init {
        this.pluginContext = CubeWorkspacePluginContext(this)
        this.plugins = PluginCollection(this.pluginContext)
    }

    /*
     * 元数据 (Cube)
     */
    val metadata: Cube
        get() = _metadata

    private fun createProxy(transactionManager: TransactionManager): ICubeWorkspaceProxy {

        // Reads the current _metadata, so _metadata must already hold the Cube the proxy is built
        // for.
        if (_metadata.enabledPartition) {
            return PartitionCubeWorkspaceProxy(
                this,
                this._metadataBase,
                this.path,
                transactionManager)
        } else {
            return BasicCubeWorkspaceProxy(
                this,
                this._metadataBase,
                this.path,
                transactionManager)
        }
    }

    val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
        get() = this._cubeWorkspaceProxy.partitionWorkspaces

    /**
     * A cubeId of -1 is used when none is given.
     */
    constructor(path: String) : this(path, -1) {}

    constructor(path: String, cubeId: Int) : this(path, cubeId, CubeMetadataLock()) {}

    /**
     * Reads the metadata database from path and passes a null proxy, so one is created from the
     * metadata.
     */
    constructor(path: String, cubeId: Int, metadataLock: ICubeMetadataLock) :
        this(path, cubeId, metadataLock, IMetadataDatabase.readFrom(path), null) {
    }

    constructor(path: String, cubeId: Int, metadataLock: ICubeMetadataLock, _metadataBase: IMetadataDatabase, cubeWorkspaceProxy: ICubeWorkspaceProxy?) {

        this.path = path
        this.cubeId = cubeId
        this.metadataLock = metadataLock
        this._metadataBase = _metadataBase

        // Built before createProxy runs, because createProxy reads enabledPartition from it.
        this._metadata = this._metadataBase.build()
        this.accessStrategies = AccessStrategyCollection()
        this.healthReports = HealthReportContainer(this.accessStrategies)

        // A proxy that is passed in is used as it is; otherwise a new transaction manager for this
        // path is made for the new proxy.
        this._cubeWorkspaceProxy = cubeWorkspaceProxy ?: this.createProxy(
            TransactionManager.createTransactionManager(this.path, this))

        this.inputRowWriterCreating = EventHandlerList<CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs>()
        this.metadataUpdated = EventHandlerList<CubeWorkspacePluginContext, MetadataUpdatedEventArgs>()
        this.collecting = EventHandlerList<CubeWorkspacePluginContext, EventArgs>()
    }

    val metadataStorage: ICubeMetadataStorage
        get() = this._cubeWorkspaceProxy.metadataStorage

    fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>? = null, transaction: WriteTransaction? = null, withLock: Boolean = true): IInputRowWriter =
        this._cubeWorkspaceProxy.createWriter(strategy, transaction, withLock)

    val partitionRowSizeSnapshot: LongArray
        get() = this._cubeWorkspaceProxy.partitionRowSizeSnapshot

    fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession = this._cubeWorkspaceProxy.createQuerySession(query, isParallel)

    val rowCount: Long
        get() = this._cubeWorkspaceProxy.rowCount

    /*
     * 只读的数据事务
     */
    val transactionManager: TransactionManager
        get() = this._cubeWorkspaceProxy.transactionManager

    private val _commandLog = lazy {
        SeqLogger(path, 10000, 10, 16, seqLogNameStrategy = SeqLogger.createStrategy(CommandLogRecord::class.java, TransactionManager.LOG_PREFIX))
    }

    /*
     * The command log: the commands run under each transaction version; opened at its first write, closed with the cube
     */
    val commandLog: SeqLogger by _commandLog

    /*
     * 写数据时候的观察者列表
     */
    val inputRowWriterCreating: EventHandlerList<CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs>

    val metadataUpdated: EventHandlerList<CubeWorkspacePluginContext, MetadataUpdatedEventArgs>

    val collecting: EventHandlerList<CubeWorkspacePluginContext, EventArgs>

    /**
     * MD5 of the cubeId as a decimal string, then the cube name, both encoded as UTF-8; for
     * example, cubeId -1 hashes "-1" followed by the name bytes. The 16-byte digest is recomputed
     * on every read.
     */
    val md5: ByteArray
        get() {
            val md = MessageDigest.getInstance("MD5")
            md.update(this.cubeId.toString().toByteArray())
            md.update(this._metadata.name.toByteArray())
            return md.digest()
        }

    fun onMetadataUpdated() {
        val newMetadata = this._metadataBase.build()
        // A rebuilt Cube must keep the same name; otherwise IllegalArgumentException is thrown
        // before any field changes.
        require(newMetadata.name == this._metadata.name)

        val oldEnabledPartition = this._metadata.enabledPartition
        val newEnabledPartition = newMetadata.enabledPartition

        // Assigned before createProxy, which chooses the proxy type from this new metadata.
        this._metadata = newMetadata
        val proxy = this._cubeWorkspaceProxy

        /*
         * 内置代理在分区开关变化时需要重建
         */
        this._cubeWorkspaceProxy = if (this.isBuiltinProxy
            && oldEnabledPartition != newEnabledPartition
        ) {

            // The new proxy reuses the old proxy's transaction manager, and the old proxy is
            // closed only after the new one is built.
            this.createProxy(proxy.transactionManager).also {
                proxy.close()
            }
        } else {
            // Used when the switch is unchanged or the proxy is not built-in; the proxy returns
            // its successor, which may be itself.
            proxy.onMetadataUpdated(newMetadata)
        }
    }

    /**
     * Sandbox and other custom proxies are never rebuilt by this class when partitioning changes.
     */
    private val isBuiltinProxy: Boolean
        get() = this._cubeWorkspaceProxy is BasicCubeWorkspaceProxy || this._cubeWorkspaceProxy is PartitionCubeWorkspaceProxy


    val isSandboxEnv: Boolean
        get() = this._cubeWorkspaceProxy is SandboxCubeWorkspaceProxy


    /*
     * 后台GC的调用在这个方法
     */
    fun gc() {
        // The proxy collects first, and the collecting handlers are then invoked with the default
        // event args.
        this._cubeWorkspaceProxy.gc(this.metadataLock)

        this.collecting.invoke(this.pluginContext, EventArgs.Default)
    }

    fun clearTidMap() {
        this._cubeWorkspaceProxy.clearTidMap()
    }

    val isClosed: Boolean
        get() = _isClosed

    @Volatile
    private var _isClosed: Boolean = false

    override fun close() {
        // Returns without locking when already closed, and the check repeated under the write lock
        // lets only one caller release the resources.
        if (this._isClosed) return

        this.metadataLock.writeLock.use {
            if (this._isClosed) return

            this._cubeWorkspaceProxy.close()
            if (this._commandLog.isInitialized()) this.commandLog.close()
            this._metadataBase.close()
            this.plugins.close()
            // Set only after every release step returns, so a step that throws leaves the flag
            // false.
            this._isClosed = true
        }
    }
}
