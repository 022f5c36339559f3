/*
 * Fixed-size measure values whose slots all start as undefined and are overwritten by index; the
 * count never changes after construction.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IMeasureValues

internal class StaticMeasureValueCollection(count: Int) : IMeasureValues {

    private val values: Array<Any?> = Array(count) { undefined }

    override val count: Int get() = this.values.size

    operator fun set(index : Int, value: Any?) {
        this.values[index] = value
    }

    override fun get(measureIndex: Int): Any? = this.values[measureIndex]
}
