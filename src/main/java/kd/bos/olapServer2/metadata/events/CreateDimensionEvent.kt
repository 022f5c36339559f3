package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.Dimension

/**
 * dimension is the new dimension, of the new metadata; existing rows take its member 0.
 */
class CreateDimensionEvent(val dimension: Dimension) : MetadataEvent()
