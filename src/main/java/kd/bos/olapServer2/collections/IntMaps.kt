/*
 * Holds the callback type that receives one key and its value.
 */
package kd.bos.olapServer2.collections

object IntMaps {
    fun interface OnItemAction<T> {
        fun accept(key: Int, value: T)
    }
}
