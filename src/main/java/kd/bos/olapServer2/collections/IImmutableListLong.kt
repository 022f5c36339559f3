/*
 * A read-only list of Long values, indexed by Long.
 */
package kd.bos.olapServer2.collections

interface IImmutableListLong {
    val count: Long

    operator fun get(index: Long): Long
}
