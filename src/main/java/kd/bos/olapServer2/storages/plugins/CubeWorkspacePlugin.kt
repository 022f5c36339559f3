package kd.bos.olapServer2.storages.plugins

import java.io.Closeable

/**
 * Base type of the plugins held by a CubeWorkspace.
 */
interface CubeWorkspacePlugin : Closeable
