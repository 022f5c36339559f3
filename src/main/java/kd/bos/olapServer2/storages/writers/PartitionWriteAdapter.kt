package kd.bos.olapServer2.storages.writers

import kd.bos.olapServer.dataAdapter.IPartitionWriteAdapter
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.CubeResourcePool

/**
 * Hands the storage of one partition to the data adapter module.
 */
class PartitionWriteAdapter(val partitionKey: String, val metadata: Cube, val pool: CubeResourcePool) : IPartitionWriteAdapter
