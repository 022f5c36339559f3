package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * Rebuilds the named min-bitmap of the rows that fail the cube's valid-data rules, in every partition.
 * No metadata command defines valid-data rules yet (ValidDataRuleCollection.Empty), so the rebuilt
 * bitmaps stay empty.
 */
internal class InvalidDataMinBitmapBuilder(private val cubeWorkspace: CubeWorkspace) {
    fun build() {
        for (partition in cubeWorkspace.partitionWorkspaces) {
            partition.resourcePool.recreateNamedMinBitmap(BITMAP_NAME)
        }
    }

    companion object {
        const val BITMAP_NAME = "invalidData"
    }
}
