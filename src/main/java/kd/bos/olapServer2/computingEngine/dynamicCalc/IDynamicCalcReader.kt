/*
 * A cursor over dynamically calculated cells, exposing each cell's dimension keys and value.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface IDynamicCalcReader {
    val currentDimensionKey: IDimensionKeys
    val currentValue: Any?
    fun next(): Boolean
}
