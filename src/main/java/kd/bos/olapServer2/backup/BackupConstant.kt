package kd.bos.olapServer2.backup

import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.tools.FileTools

object BackupConstant {
    /**
     * Cube backup headers, each 23 ASCII bytes like the v1 header. v3 and later are followed by the
     * cube's transaction version.
     */
    const val backupFileHeader_v2 = "olapServer2 backup v2.0"
    const val backupFileHeader_v3 = "olapServer2 backup v3.0"
    const val backupFileHeader_v4 = "olapServer2 backup v4.0"
    const val backupFileHeader_v5 = "olapServer2 backup v5.0"

    /**
     * The folder of a partition inside the cube folder; "" for an unpartitioned cube.
     */
    fun getPartitionKey(ws: AbstractCubeWorkspace): String =
        if (ws is PartitionCubeWorkspace) ws.partitionItem.key else ""

    /**
     * Counts prefix.ext, prefix1.ext, prefix2.ext ... in path, up to the first one missing.
     */
    fun getFileCount(path: String, prefix: String, ext: String): Int = FileTools.getContainerCount(path, prefix, ext)
}
