/*
 * Subscribes to the metadataUpdated event of each cube workspace, both those already loaded and
 * those opened later, and writes each update into a LocalRedo of the current master. Each record
 * is flushed with flushSyncSlaves before the handler returns; for a recovery the returned page LSN
 * becomes part of the kept file's name.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.io.File
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.metadata.MetadataUpdatedEventArgs
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.PluginCollection
import kd.bos.olapServer2.tools.JsonHelper

/**
 * Logs the metadata changes of every cube to the master's redo: a metadata command as a METADATA
 * record, a cube restored from a recovery file as a CubeRecover record (the file is then kept as
 * <cubeName>_<pageLsn>.backup). Row writes reach the redo through RedoCubeDataObserver.
 */
class OlapReplicationMasterPlugin(plugins: PluginCollection<Closeable, OlapWorkspace>, private val context: ReplicationContext) : Closeable {
    private val olapWorkspace = plugins.context
    /**
     * Handlers are stored in fields so close can remove the very same instances it added.
     */
    private val onOpened: (OlapWorkspace, CubeWorkspace) -> Unit = { _, cube -> attach(cube) }
    private val onMetadataUpdated: (CubeWorkspacePluginContext, MetadataUpdatedEventArgs) -> Unit = { sender, e -> log(sender.cubeWorkspace, e) }

    init {
        olapWorkspace.cubeWorkspaceOpened += onOpened
        // Cubes loaded before this plugin existed are attached here; later ones through onOpened.
        olapWorkspace.loadedWorkspaces.forEach { attach(it) }
    }

    private fun attach(cube: CubeWorkspace) {
        cube.metadataUpdated += onMetadataUpdated
    }

    private fun log(cube: CubeWorkspace, e: MetadataUpdatedEventArgs) {
        // Nothing is logged unless this node is currently the master.
        val master = context.workspace.currentNode.value as? ReplicationMaster ?: return
        val localRedo = LocalRedo(master)
        val command = e.commandInfo
        if (command is RecoveryCommandInfo) {
            // A recovery without a file name writes no record.
            val fileName = e.recoveryFileName ?: return
            // The cube id is stored bitwise-complemented, e.g. 5 becomes -6.
            localRedo.addCubeRecoverRecord(e.version, cube.cubeId.inv(), command.cubeName.toByteArray(), fileName.toByteArray())
            val pageLsn = localRedo.flushSyncSlaves()
            val recoveryFilesPath = RecoveryFiles.getOrCreatePath(master.conf._node.redoPath)
            val file = File(recoveryFilesPath, fileName)
            // Renaming after the flush ties the kept backup to the page holding its CubeRecover
            // record.
            if (file.exists()) file.renameTo(File(recoveryFilesPath, "${command.cubeName}_$pageLsn.backup"))
        } else {
            localRedo.addDDLRecord(e.version, cube.cubeId, JsonHelper.mapper.writeValueAsString(command))
            localRedo.flushSyncSlaves()
        }
    }

    override fun close() {
        olapWorkspace.cubeWorkspaceOpened -= onOpened
        // Detaches from every loaded workspace, since attach subscribed each of them.
        olapWorkspace.loadedWorkspaces.forEach { it.metadataUpdated -= onMetadataUpdated }
    }

    companion object {
        const val olapReplicationPluginKey = "olapReplicationMasterPlugin"
    }
}
