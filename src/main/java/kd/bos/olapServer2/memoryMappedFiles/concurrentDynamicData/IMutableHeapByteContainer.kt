package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableDynamicSegmentContainer

/**
 * The byte heap of values too large for their long slot.
 */
interface IMutableHeapByteContainer : IMutableDynamicSegmentContainer
