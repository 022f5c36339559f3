package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IMeasureValues

/**
 * A row of measure values where only the main measure holds a value; the others are left unchanged (undefined).
 */
class SingleMeasureValues(override val count: Int, val mainMeasureIndex: Int) : IMeasureValues {
    var mainMeasureValue: Any? = undefined

    override fun get(measureIndex: Int): Any? = if (measureIndex == mainMeasureIndex) mainMeasureValue else undefined
}
