/*
 * Reads and writes the row count and split count as longs in a cube partition's control head.
 * CubeControlItems fixes that head's layout once: a named field collection, then the two counts,
 * then the fields of the data bucket array, the data entry list and the main unzip key list, each
 * added in turn.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.IHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ValidListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Row and split counts of a cube partition, kept in its control head (opened with cubeControlItems).
 */
class CubeMainMetadata(private val controlHeadBuffer: IByteBuffer) : ICubeMainMetadata {
    override var rowCount: Long
        get() = controlHeadBuffer.getLong(cubeControlItems.rowCount)
        set(value) = controlHeadBuffer.putLong(cubeControlItems.rowCount, value)

    override var splitCount: Long
        get() = controlHeadBuffer.getLong(cubeControlItems.splitCount)
        set(value) = controlHeadBuffer.putLong(cubeControlItems.splitCount, value)

    /**
     * Positions come from the order of addField calls, so reordering these lines moves every later
     * field.
     */
    class CubeControlItems : IHeadFieldCollection {
        override val headFields: HeadFieldCollection = HeadFieldCollectionBuilder.build("olapServer2 Cube Control")
        val rowCount = headFields.addField()
        val splitCount = headFields.addField()
        val dataBucketFields = ArrayMetadata.ArrayHeadFieldCollection(headFields)
        val dataEntryFields = ListMetadata.ListHeadFieldCollection(headFields)
        val mainUnzipKeyFields = ValidListMetadata.ValidListHeadFieldCollection(headFields)
    }

    companion object {
        /**
         * One shared instance, so every CubeMainMetadata reads the same positions.
         */
        val cubeControlItems = CubeControlItems()
    }
}
