package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.dataSources.CommandInfo

/**
 * Raised on a cube workspace after its metadata changed (a metadata command, or a cube recovered from
 * recoveryFileName), at transaction version `version`.
 */
class MetadataUpdatedEventArgs(
    val version: Long,
    val commandInfo: CommandInfo,
    val recoveryFileName: String? = null
) : EventArgs()
