package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListByteOffset

/**
 * A long per item at byte 8 * index that can also be set in place; flush stores the count in metadata.
 */
class MutableCanSetListLong(metadata: IListMetadata, res: IDynamicByteBufferResource) : MinMutableListByteOffset(metadata, res) {
    operator fun set(index: Long, value: Long) {
        DebugContext.rangeCheck(index, _count)
        buffer.putLong(index shl 3, value)
    }
}
