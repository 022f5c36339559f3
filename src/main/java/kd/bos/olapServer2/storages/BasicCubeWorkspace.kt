package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Cube

/**
 * 工作目录内的Cube空间，该对象内仅有一个Partition
 */
class BasicCubeWorkspace(metadata: Cube, path: String) : AbstractCubeWorkspace(metadata, path)
