package kd.bos.olapServer2.storages

import java.io.Closeable
import java.io.File
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.timer

import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonScriptBuiltin
import kd.bos.olapServer2.function.FunctionCollection
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.AccessStrategyCollection
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.plugins.PluginCollection
import kd.bos.olapServer2.storages.sandboxs.SandboxWorkspaceCollection
import kd.bos.olapServer2.tools.Res

/**
 * The open database in rootPath: the cube list of index.json and one CubeWorkspace per cube,
 * loaded on first use from rootPath/cubeName.
 */
class OlapWorkspace(metadata: OlapMetadata, val rootPath: String) : Closeable {

    companion object {
        /**
         * Seconds between two background GC runs.
         */
        internal val gcTimePeriodConfigItem = OlapConfigItem.OlapConfigLongTypeItem(
            "GC_TimePeriod",
            defaultValue = 300L,
            minValue = 1L, maxValue = Long.MAX_VALUE)

        val gcTimePeriod: Long
            get() = gcTimePeriodConfigItem.value

        /**
         * Seconds a cube may stay unused before the GC unloads it.
         */
        internal val cubeWorkspaceUnloadTimeoutConfigItem = OlapConfigItem.OlapConfigLongTypeItem(
            "GC_CubeWorkspaceUnloadTimeout",
            defaultValue = 3600L,
            minValue = 1L, maxValue = Long.MAX_VALUE)

        val cubeWorkspaceUnloadTimeout: Long
            get() = cubeWorkspaceUnloadTimeoutConfigItem.value

        private const val minFreeSpace = 1L shl 30
    }

    init {
        // Opening a database creates its folder.
        File(rootPath).mkdirs()
    }

    @Volatile
    private var _metadata: OlapMetadata = metadata

    val metadata: OlapMetadata
        get() = _metadata

    private val _workspaces = ConcurrentHashMap<String, CubeWorkspace>()
    private val _lastId = AtomicInteger(0)
    private var _gcTimer: Timer? = null

    /**
     * Every command holds its read lock; its write lock waits until no command runs.
     */
    val lockManager: ICubeMetadataLock = CubeMetadataLock()

    /**
     * Guards the cube list against creating and dropping cubes.
     */
    val olapMetadataLock: ICubeMetadataLock = CubeMetadataLock()

    val accessStrategies = AccessStrategyCollection()

    val healthReports = HealthReportContainer(accessStrategies)

    val plugins = PluginCollection<Closeable, OlapWorkspace>(this)

    /**
     * Raised when a cube workspace is opened, before it is used (plugins attach to its events).
     */
    val cubeWorkspaceOpened = EventHandlerList<OlapWorkspace, CubeWorkspace>()

    val functions = FunctionCollection().also { DragonScriptBuiltin.registerFunctions(it) }

    val tempPool = ByteBufferResourcePool()

    internal val sandboxWorkspaces = SandboxWorkspaceCollection()

    val loadedWorkspaces: Iterable<CubeWorkspace>
        get() = _workspaces.values.toList()

    fun getCubeWorkspace(cubeName: String): CubeWorkspace {
        val entry = metadata.cubes[cubeName]
        return open(entry.name, entry.id)
    }

    fun tryGet(cubeName: String): CubeWorkspace? {
        val entry = metadata.cubes.tryGet(cubeName) ?: return null
        return open(entry.name, entry.id)
    }

    fun tryGetByCubeId(cubeId: Int): CubeWorkspace? {
        val name = metadata.cubes.tryGetCubeNameById(cubeId) ?: return null
        return tryGet(name)
    }

    fun getCubeWorkspaceByCubeId(cubeId: Int): CubeWorkspace =
        tryGetByCubeId(cubeId) ?: throw NoSuchElementException(cubeId.toString())

    private fun open(cubeName: String, cubeId: Int): CubeWorkspace {
        val current = _workspaces[cubeName]
        if (current != null && !current.isClosed) return current
        synchronized(_workspaces) {
            val loaded = _workspaces[cubeName]
            if (loaded != null && !loaded.isClosed) return loaded
            val cubeWorkspace = CubeWorkspace(Paths.get(rootPath, cubeName).toString(), cubeId)
            // Writes inside a write transaction are logged to the redo of the replication master.
            cubeWorkspace.inputRowWriterCreating += { _, e ->
                if (e.context.transaction != null) e.addObserver(RedoCubeDataObserver(e.context))
            }
            cubeWorkspaceOpened(this, cubeWorkspace)
            _workspaces[cubeName] = cubeWorkspace
            return cubeWorkspace
        }
    }

    /**
     * Reads index.json again. Loaded cubes that were closed or are no longer listed are dropped.
     */
    fun reloadOlapMetadata() {
        synchronized(_workspaces) {
            val metadata = OlapMetadata.ReadFrom(rootPath)
            _metadata = metadata
            for ((name, cubeWorkspace) in _workspaces.entries.toList()) {
                if (cubeWorkspace.isClosed || metadata.cubes.tryGet(name) == null) {
                    cubeWorkspace.close()
                    _workspaces.remove(name, cubeWorkspace)
                }
            }
        }
    }

    /**
     * Greater than every cube id in use and every id assigned before.
     */
    fun assignNextId(): Int {
        val maxId = metadata.cubes.maxOfOrNull { it.id } ?: 0
        return _lastId.updateAndGet { maxOf(it, maxId) + 1 }
    }

    fun getTransactionVersion(cubeName: String): Long =
        getCubeWorkspace(cubeName).transactionManager.lastCommittedTransactionId

    /**
     * Runs action under the cube's metadata read lock.
     */
    fun <R> execute(cubeName: String, action: (CubeWorkspace) -> R): R =
        enterRead(cubeName) { cubeWorkspace, _ -> action(cubeWorkspace) }

    /**
     * Runs body under the cube's metadata read lock, which body receives and may release early.
     */
    fun <R> enterRead(cubeName: String, body: (CubeWorkspace, Closeable) -> R): R =
        lockManager.enterRead {
            var cubeWorkspace = getCubeWorkspace(cubeName)
            var lock = cubeWorkspace.metadataLock.readLock
            // The GC may have unloaded the cube before the lock was taken; a fresh one is opened.
            while (cubeWorkspace.isClosed) {
                lock.close()
                cubeWorkspace = getCubeWorkspace(cubeName)
                lock = cubeWorkspace.metadataLock.readLock
            }
            lock.use { body(cubeWorkspace, it) }
        }

    fun getSandboxWorkspace(cubeName: String, identity: String): CubeWorkspace =
        sandboxWorkspaces[getCubeWorkspace(cubeName), identity]

    fun <R> enterSandbox(cubeName: String, identity: String, action: (CubeWorkspace) -> R): R =
        lockManager.enterRead {
            val sandboxWorkspace = getSandboxWorkspace(cubeName, identity)
            sandboxWorkspace.metadataLock.enterRead { action(sandboxWorkspace) }
        }

    /**
     * True while no command runs.
     */
    fun isFree(): Boolean = !lockManager.hasHolder()

    fun checkExecuteByFreeSpace() {
        val freeSpace = File(rootPath).freeSpace
        if (freeSpace < minFreeSpace) {
            throw Res.getRuntimeException(Res.NotEnoughDiskSpace, "${freeSpace shr 30}GB", "${minFreeSpace shr 30}GB")
        }
    }

    /**
     * A period of 0 or less uses gcTimePeriod. Periods are in seconds.
     */
    @Synchronized
    fun startGC(gcTimePeriod: Long) {
        if (_gcTimer != null) return
        val period = (if (gcTimePeriod > 0) gcTimePeriod else OlapWorkspace.gcTimePeriod) * 1000
        _gcTimer = timer("olapGC", true, period, period) { gc() }
    }

    private fun gc() {
        sandboxWorkspaces.gc()
        for ((name, cubeWorkspace) in _workspaces.entries.toList()) {
            try {
                cubeWorkspace.gc()
                val lock = cubeWorkspace.metadataLock
                if (!lock.hasHolder() && lock.beings.lastActiveInterval > cubeWorkspaceUnloadTimeout) {
                    cubeWorkspace.close()
                    _workspaces.remove(name, cubeWorkspace)
                }
            } catch (ex: Throwable) {
                healthReports.commit(HealthReport("gc-$name-${System.currentTimeMillis()}", name,
                    ex.message ?: ex.toString(), HealthReportLevel.Warning, PrivilegeType.None.code))
            }
        }
    }

    override fun close() {
        synchronized(this) {
            _gcTimer?.cancel()
            _gcTimer = null
        }
        sandboxWorkspaces.close()
        synchronized(_workspaces) {
            _workspaces.values.forEach { it.close() }
            _workspaces.clear()
        }
        plugins.close()
        tempPool.close()
    }
}
