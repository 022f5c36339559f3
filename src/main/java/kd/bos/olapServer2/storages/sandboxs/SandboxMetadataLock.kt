package kd.bos.olapServer2.storages.sandboxs

import kd.bos.olapServer2.storages.CubeMetadataLock
import kd.bos.olapServer2.storages.ICubeMetadataLock

/**
 * The metadata lock of a sandbox workspace. Its holders and its activity decide when the sandbox
 * is collected.
 */
internal class SandboxMetadataLock : ICubeMetadataLock by CubeMetadataLock()
