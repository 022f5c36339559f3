package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.events.MetadataEvent

/**
 * The metadata of a cube workspace: its stored definition, and the data that follows metadata events.
 */
interface ICubeMetadataStorage {
    fun invokeEvent(event: MetadataEvent)

    fun copyTo(targetPath: String)

    fun createWriterContext(): IMetadataWriterContext
}
