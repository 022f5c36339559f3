/*
 * A resizable Long array, addressed by Long indexes, that can be filled with one value.
 */
package kd.bos.olapServer2.collections

interface IMutableArrayLong {
    val length: Long

    operator fun get(index: Long): Long

    operator fun set(index: Long, value: Long)

    fun resize(newSize: Long)

    fun fill(value: Long)
}
