/*
 * Builds read-only query bitmaps from a cube's big container resource, and returns
 * EmptyQueryBitmap whenever nothing is stored for the key. Lookup by member or UUID gets a
 * metadata pair from the resource's uuidMap. It wraps the matching bytes of indexKeyContainer as
 * the segment list and reads segment data from indexDataContainer. Lookup by name goes through a
 * single-bitmap container and uses its metadata, bytes and data together.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.UUID

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.EmptyQueryBitmap
import kd.bos.olapServer2.storages.CubeBigContainerResource

class MinQueryBitmap(segmentInfoList: ImmutableListSegmentInfoFacade, container: ISnapshotSource<out IImmutableSegmentContainer>) : MinImmutableBitmap(segmentInfoList, container), IQueryBitmap {
    /**
     * A new MinIndexScanner over the same segment list is built on every access of this property.
     */
    override val indexScanner: IIndexScanner get() = MinIndexScanner(segmentInfoList)
    override fun afterValueIsZero(start: Long): Boolean {
        // Only a start of 0 is accepted; any other value fails require. The answer is then simply
        // whether the segment list has no valid entries.
        require(start == 0L)
        return this.segmentInfoList.validCount == 0L
    }

    companion object {
        fun create(resource: CubeBigContainerResource, member: Member): IQueryBitmap {
            return create(resource, member.globalID)
        }

        fun create(resource: CubeBigContainerResource, uuid: UUID): IQueryBitmap {
            // A null lookup means the UUID has no bitmap. Otherwise the pair's first item is the
            // list metadata and the second locates the segment offsets inside indexKeyContainer.
            val metadataPair = resource.uuidMap.tryGetMetadata(uuid) ?: return EmptyQueryBitmap
            val metadata = metadataPair.first
            val offsetMetadata = metadataPair.second
            val res = ContainerByteBufferResource(resource.indexKeyContainer, offsetMetadata)
            val segmentIndexes = ImmutableListSegmentInfo(metadata, res)
            return MinQueryBitmap(ImmutableListSegmentInfoFacade(segmentIndexes), resource.indexDataContainer)
        }

        fun create(resource: CubeBigContainerResource, name: String): IQueryBitmap {
            val info = resource.getOrCreateSingleBitmapContainer(name)
            // When the named container does not already exist, its metadata is not read and the
            // empty bitmap is returned.
            if (info.isExist) {
                val metadata = info.metadata
                val byteBufferResource = info.byteResource
                val segmentIndexes = ImmutableListSegmentInfo(metadata, byteBufferResource)
                return MinQueryBitmap(ImmutableListSegmentInfoFacade(segmentIndexes), info.data)
            }

            return EmptyQueryBitmap
        }
    }
}
