/*
 * A Long array for concurrent use, with volatile reads and compare-and-set writes per index.
 */
package kd.bos.olapServer2.collections

interface IMutableParallelArrayLong {
    fun getVolatile(index: Long): Long

    fun compareAndSet(index: Long, expect: Long, value: Long): Boolean
}
