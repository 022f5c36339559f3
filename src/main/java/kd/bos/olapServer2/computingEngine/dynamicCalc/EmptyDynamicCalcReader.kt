/*
 * A dynamic-calc reader with no rows: next always returns false, the value is null, and reading
 * the current dimension key throws NotSupportedException.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

object EmptyDynamicCalcReader : IDynamicCalcReader {

    override val currentDimensionKey: IDimensionKeys get() = throw NotSupportedException()

    override val currentValue get() : Any? = null

    override fun next() = false

}
