/*
 * Gives read access to a row's measure values.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.common.undefined

/**
 * 行的度量值，未设置的值为 undefined。
 */
interface IMeasureValues {
    operator fun get(measureIndex: Int): Any?

    val count: Int
}

fun IMeasureValues.allValuesIsUndefined(): Boolean {
    for (i in 0 until count) {
        // The comparison is by identity, so a null value still counts as set.
        if (this[i] !== undefined) return false
    }
    return true
}
