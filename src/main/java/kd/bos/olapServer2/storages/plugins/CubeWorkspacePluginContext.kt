package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * Sender of the CubeWorkspace events. It is created before the workspace's fields are assigned.
 */
class CubeWorkspacePluginContext(val cubeWorkspace: CubeWorkspace)
