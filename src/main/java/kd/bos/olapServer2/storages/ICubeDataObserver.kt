/*
 * Receives a cube's data changes: rows added or updated with their keys and measure values,
 * flushes, and forced partitioning.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

interface ICubeDataObserver {
    fun onAdded(key: IDimensionKeys, value: IMeasureValues)

    fun onUpdated(key: IDimensionKeys, value: IMeasureValues)

    fun onFlush()

    fun onForcePartition()
}
