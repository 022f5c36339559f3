package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.events.MetadataEvent

/**
 * Applies metadata events to the data of one partition (folder path) through its resource pool.
 */
class CubeMetadataStorage(private val pool: CubeResourcePool, path: String) {
    fun invokeEvent(event: MetadataEvent) {
        pool.bind(event)
    }
}
