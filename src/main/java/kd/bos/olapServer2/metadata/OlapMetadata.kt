package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder

/**
 * The metadata of a database folder (its index.json): the cubes with their ids.
 */
class OlapMetadata(val cubes: CubeEntryCollection) {
    companion object {
        @Suppress("FunctionName")
        fun ReadFrom(path: String): OlapMetadata = OlapMetadataBuilder.readFrom(path).build()
    }
}
