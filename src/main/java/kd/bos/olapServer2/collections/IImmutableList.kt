/*
 * A read-only list indexed by Long, so its count can exceed the Int range.
 */
package kd.bos.olapServer2.collections

interface IImmutableList<out T> {
    val count: Long

    operator fun get(index: Long): T
}
