package kd.bos.olapServer2.metadata.sandboxs

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * Metadata commands of a sandbox session: creating (cube create) or dropping (cube drop) the sandbox
 * `sandBoxIdentity` over the cube. A sandbox's metadata is that of its cube and cannot be changed.
 */
class MetadataSandboxCommandExecutor(
    private val cmd: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeName: String,
    private val sandBoxIdentity: String
) {
    fun run() {
        if (cmd.metadataType != MetadataTypes.Cube) {
            throw SandboxUtils.notSupportedException("${cmd.action} ${cmd.metadataType}")
        }
        val source = olapWorkspace.getCubeWorkspace(cubeName)
        when (cmd.action) {
            CommandTypes.create -> olapWorkspace.sandboxWorkspaces.createSandboxWorkspace(source, sandBoxIdentity, olapWorkspace.tempPool)
            CommandTypes.drop -> olapWorkspace.sandboxWorkspaces.drop(source, sandBoxIdentity)
            else -> throw SandboxUtils.notSupportedException("${cmd.action} ${cmd.metadataType}")
        }
    }
}
