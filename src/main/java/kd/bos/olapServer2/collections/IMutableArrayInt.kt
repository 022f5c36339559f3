/*
 * A resizable Int array that is addressed by Long indexes.
 */
package kd.bos.olapServer2.collections

interface IMutableArrayInt {
    val length: Long

    operator fun get(index: Long): Int

    operator fun set(index: Long, value: Int)

    fun resize(newSize: Long)
}
