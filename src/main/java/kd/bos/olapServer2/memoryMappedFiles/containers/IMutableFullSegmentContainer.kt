package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * A container that is one growable segment, for example the long per row of a measure.
 */
interface IMutableFullSegmentContainer : ISnapshotSource<IByteBuffer>
