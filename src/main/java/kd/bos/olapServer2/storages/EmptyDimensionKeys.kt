/*
 * A key with no dimensions: count is 0, the array is empty, and every get throws
 * IndexOutOfBoundsException.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IDimensionKeys

object EmptyDimensionKeys : IDimensionKeys {
    override fun get(dimensionIndex: Int): Int = throw IndexOutOfBoundsException(dimensionIndex.toString())

    override val count: Int
        get() = 0

    override val array: IntArray
        get() = emptyIntArray
}
